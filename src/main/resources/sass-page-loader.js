// Headless-browser script that keeps the Sass builder page open during a build or watch:
//   sass-page-loader.js URL
// The page registers with the web server's /~sass service and does the builds; this script only
// loads it, echoes its console, and runs until the build stops the process.
var system = require('system');
var page = require('webpage').create();
var url = system.args[1];

if (!url) {
    console.log('usage: sass-page-loader.js url');
    phantom.exit(1);
}

page.onConsoleMessage = function (msg) { console.log(msg); };
page.onError = function (msg) { console.log('page error: ' + msg); };
page.open(url, function (status) {
    if (status !== 'success') {
        console.log('Unable to load ' + url);
        phantom.exit(1);
    }
});
