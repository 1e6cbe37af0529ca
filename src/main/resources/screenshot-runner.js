// Headless-browser script for `sencha theme capture`:
//   screenshot-runner.js PAGE [IMAGE] [MANIFEST] [BASE]
// Opens the theme page (PAGE is a path with spaces and colons percent-encoded), waits until the
// page offers its slicer manifest (window.slicerManifest, or the JSON of the element with id
// "slicer-manifest"), renders the page to IMAGE and writes the manifest to MANIFEST.
var system = require('system');
var fs = require('fs');
var page = require('webpage').create();
var args = system.args;
var url = decodeURIComponent(args[1] || '');
var image = args[2];
var manifestFile = args[3];
var waited = 0;

if (!url) {
    console.log('usage: screenshot-runner.js page [image] [manifest] [base]');
    phantom.exit(1);
}

function readManifest() {
    return page.evaluate(function () {
        if (window.slicerManifest) {
            return window.slicerManifest;
        }
        var el = document.getElementById('slicer-manifest');
        return el ? JSON.parse(el.textContent) : null;
    });
}

function finish() {
    var manifest = readManifest();
    if (!manifest && waited < 30000) {
        waited += 250;
        setTimeout(finish, 250);
        return;
    }
    if (image) {
        page.render(image);
    }
    if (manifestFile) {
        fs.write(manifestFile, JSON.stringify(manifest || { format: '2.0', widgets: [] }, null, 2), 'w');
    }
    phantom.exit(0);
}

page.viewportSize = { width: 1280, height: 1024 };
page.onConsoleMessage = function (msg) { console.log(msg); };
page.open(url.indexOf('://') < 0 ? 'file://' + url : url, function (status) {
    if (status !== 'success') {
        console.log('Unable to load page ' + url);
        phantom.exit(1);
        return;
    }
    finish();
});
