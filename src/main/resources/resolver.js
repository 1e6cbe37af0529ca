// Headless-browser script for the dynamic dependency resolver (app resolve):
//   resolver.js URI OUTFILE
// Loads the app page, waits for its loader to settle, and writes to OUTFILE a JSON array of
// {className, path} for every class the page loaded, in load order.
var system = require('system');
var fs = require('fs');
var page = require('webpage').create();
var uri = system.args[1];
var outFile = system.args[2];
var waited = 0;

if (!uri || !outFile) {
    console.log('usage: resolver.js uri outputFile');
    phantom.exit(1);
}

function collect() {
    return page.evaluate(function () {
        var L = window.Ext && Ext.Loader;
        if (!L || !L.history || (Ext.isReady === false)) {
            return null;
        }
        var out = [];
        for (var i = 0; i < L.history.length; i++) {
            var name = L.history[i];
            out.push({ className: name, path: L.getPath ? L.getPath(name) : null });
        }
        return out;
    });
}

function finish() {
    var deps = collect();
    if (!deps && waited < 60000) {
        waited += 500;
        setTimeout(finish, 500);
        return;
    }
    fs.write(outFile, JSON.stringify(deps || []), 'w');
    phantom.exit(0);
}

page.onConsoleMessage = function (msg) { console.log(msg); };
page.open(uri, function (status) {
    if (status !== 'success') {
        console.log('Unable to load ' + uri);
        phantom.exit(1);
        return;
    }
    finish();
});
