#!/usr/bin/env node
// STAND-IN for the ext-precache package (js/node_modules/ext-precache/cli.js in the install
// folder), which `compile progressive-webapp` runs as `node cli.js --buildDir DIR --config FILE`.
// It writes DIR/service-worker.js: the config's staticFileGlobs (paths relative to DIR) are
// precached under cacheId with a content hash each, and its runtimeCaching routes ({urlPattern}
// as a regular expression or {url}) are served network first, falling back to the cache.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const args = {};
for (let i = 2; i < process.argv.length; i++) {
    const m = /^--(\w+)$/.exec(process.argv[i]);
    if (m) args[m[1]] = process.argv[++i];
}
if (!args.buildDir || !args.config) {
    console.error('usage: cli.js --buildDir DIR --config FILE');
    process.exit(1);
}
// a relative build folder is the caller's; node runs in the config's folder, which is the build folder
if (!path.isAbsolute(args.buildDir) && !fs.existsSync(args.buildDir)) {
    args.buildDir = path.dirname(path.resolve(args.config));
}
const config = JSON.parse(fs.readFileSync(args.config, 'utf8'));
const swName = config.swDest || 'service-worker.js';
const precache = [];
for (const rel of config.staticFileGlobs || []) {
    const file = path.join(args.buildDir, rel);
    if (rel === swName || !fs.existsSync(file) || !fs.statSync(file).isFile()) continue;
    const hash = crypto.createHash('md5').update(fs.readFileSync(file)).digest('hex');
    precache.push([rel.split(path.sep).join('/'), hash]);
}
const routes = (config.runtimeCaching || []).map(r => r.urlPattern ? { pattern: String(r.urlPattern) } : { url: r.url });
const cacheName = (config.cacheId || 'app') + '-' +
    crypto.createHash('md5').update(JSON.stringify(precache)).digest('hex').slice(0, 8);

const sw = `// Service worker written by the ext-precache stand-in.
var CACHE = ${JSON.stringify(cacheName)};
var PRECACHE = ${JSON.stringify(precache, null, 1)};
var ROUTES = ${JSON.stringify(routes)};
self.addEventListener('install', function (e) {
    e.waitUntil(caches.open(CACHE).then(function (c) {
        return c.addAll(PRECACHE.map(function (p) { return p[0] + '?_v=' + p[1]; }));
    }).then(function () { return self.skipWaiting(); }));
});
self.addEventListener('activate', function (e) {
    e.waitUntil(caches.keys().then(function (keys) {
        return Promise.all(keys.filter(function (k) { return k !== CACHE; }).map(function (k) { return caches.delete(k); }));
    }));
});
self.addEventListener('fetch', function (e) {
    var url = e.request.url;
    for (var i = 0; i < PRECACHE.length; i++) {
        if (new URL(PRECACHE[i][0], self.location).href === url.split('?')[0]) {
            var key = PRECACHE[i][0] + '?_v=' + PRECACHE[i][1];
            e.respondWith(caches.open(CACHE).then(function (c) {
                return c.match(key).then(function (r) { return r || fetch(e.request); });
            }));
            return;
        }
    }
    for (var j = 0; j < ROUTES.length; j++) {
        var r = ROUTES[j];
        if (r.pattern ? new RegExp(r.pattern).test(url) : url.indexOf(r.url) >= 0) {
            e.respondWith(fetch(e.request).then(function (resp) {
                var copy = resp.clone();
                caches.open(CACHE).then(function (c) { c.put(e.request, copy); });
                return resp;
            }).catch(function () { return caches.match(e.request); }));
            return;
        }
    }
});
`;
fs.writeFileSync(path.join(args.buildDir, swName), sw);
console.log('Wrote ' + path.join(args.buildDir, swName) + ' (' + precache.length + ' files precached, ' + routes.length + ' runtime routes)');
