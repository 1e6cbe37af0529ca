// Runs npm's uglify-js under Rhino for UglifyCompressor (fs minify -compressor uglify, compile
// ... concatenate -uglify): compressWithUglify(code, options) returns the minified code.
// uglify-js comes from the class path, as the org.webjars.npm:uglify-js jar (the npm package's
// files under META-INF/resources/webjars/uglify-js/VERSION/). Its files are evaluated here, at
// the top level, so their functions become globals as in a browser.

var exports = {};
var domprops = [];

function atob(s) {
    return String(new java.lang.String(java.util.Base64.getDecoder().decode(s), "UTF-8"));
}

function btoa(s) {
    return String(java.util.Base64.getEncoder().encodeToString(new java.lang.String(s).getBytes("UTF-8")));
}

function readUglifyResource(loader, name) {
    var stream = loader.getResourceAsStream(name);
    if (stream == null) {
        return null;
    }
    try {
        return String(new java.lang.String(stream.readAllBytes(), "UTF-8"));
    } finally {
        stream.close();
    }
}

var uglifyLoader = java.lang.Class.forName("com.sencha.util.JavaScriptHost").getClassLoader();
var uglifyPom = readUglifyResource(uglifyLoader, "META-INF/maven/org.webjars.npm/uglify-js/pom.properties");
if (uglifyPom == null) {
    throw new Error("uglify-js is not on the class path (org.webjars.npm:uglify-js)");
}
var uglifyBase = "META-INF/resources/webjars/uglify-js/" + /version=(.*)/.exec(uglifyPom)[1].trim() + "/lib/";
var uglifyFiles = ["utils", "ast", "transform", "parse", "scope", "compress", "output",
                   "sourcemap", "mozilla-ast", "propmangle", "minify"];
for (var uglifyIndex = 0; uglifyIndex < uglifyFiles.length; uglifyIndex++) {
    eval(readUglifyResource(uglifyLoader, uglifyBase + uglifyFiles[uglifyIndex] + ".js"));
}

// The minify() options that may come from the build's compressor settings; others are dropped
// since uglify-js refuses options it does not know.
var UGLIFY_OPTIONS = ["annotations", "compress", "expression", "ie", "ie8", "keep_fargs",
                      "keep_fnames", "mangle", "module", "output", "parse", "toplevel", "v8",
                      "webkit"];

function toUglifyValue(value) {
    if (value instanceof java.util.Map) {
        var obj = {};
        for (var it = value.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            obj[String(e.getKey())] = toUglifyValue(e.getValue());
        }
        return obj;
    }
    if (value instanceof java.util.List) {
        var arr = [];
        for (var i = 0; i < value.size(); i++) {
            arr.push(toUglifyValue(value.get(i)));
        }
        return arr;
    }
    if (value instanceof java.lang.Boolean) {
        return value.booleanValue();
    }
    if (value instanceof java.lang.Number) {
        return value.doubleValue();
    }
    if (value instanceof java.lang.String) {
        return String(value);
    }
    return value;
}

function compressWithUglify(code, options) {
    var opts = {module: false};
    if (options != null) {
        for (var i = 0; i < UGLIFY_OPTIONS.length; i++) {
            var name = UGLIFY_OPTIONS[i];
            if (options.containsKey(name)) {
                opts[name] = toUglifyValue(options.get(name));
            }
        }
    }
    var result = minify(String(code), opts);
    if (result.error) {
        var err = result.error;
        throw new Error("uglify-js: " + err.message + (err.line ? " (line " + err.line + ", col " + err.col + ")" : ""));
    }
    return result.code;
}
