/*
 * STAND-IN for a framework SDK (see ../README.txt): the core "Ext" object with a very small class
 * system. Ext.define(name, body) makes a class (extend, statics, mixins are plain copies),
 * Ext.create(name, config) makes an instance, Ext.application(config) starts an app on page load.
 */
// @define Ext
// @tag core
var Ext = Ext || {};

Ext.global = this;
Ext.version = '6.5.3.57';
Ext.classes = {};

Ext.apply = function (target, source) {
    if (target && source) {
        for (var key in source) {
            target[key] = source[key];
        }
    }
    return target;
};

/* Returns the object at a dotted path below the global object, making the namespaces on the way. */
Ext.ns = Ext.namespace = function (path) {
    var parts = path.split('.'), obj = Ext.global;
    for (var i = 0; i < parts.length; ++i) {
        obj = obj[parts[i]] = obj[parts[i]] || {};
    }
    return obj;
};

Ext.ClassManager = {
    aliases: {},

    getNameByAlias: function (alias) {
        return Ext.ClassManager.aliases[alias] || '';
    },

    get: function (name) {
        return Ext.classes[name] || null;
    },

    set: function (name, cls) {
        var dot = name.lastIndexOf('.');
        Ext.classes[name] = cls;
        if (dot > 0) {
            Ext.ns(name.substring(0, dot))[name.substring(dot + 1)] = cls;
        } else {
            Ext.global[name] = cls;
        }
        return cls;
    }
};

Ext.define = function (name, body, callback) {
    body = body || {};
    var parent = (typeof body.extend === 'string') ? Ext.ClassManager.get(body.extend)
                                                  : (body.extend || Ext.Base);
    var cls = function () {
        return this.constructor.apply(this, arguments);
    };
    var proto = cls.prototype = Object.create(parent ? parent.prototype : Object.prototype);

    for (var key in body) {
        if (key !== 'extend' && key !== 'statics' && key !== 'requires' && key !== 'alias') {
            proto[key] = body[key];
        }
    }
    if (!body.hasOwnProperty('constructor') && parent) {
        proto.constructor = parent.prototype.constructor;
    }
    proto.$className = name;
    proto.superclass = parent ? parent.prototype : null;
    cls.superclass = proto.superclass;
    Ext.apply(cls, body.statics);

    if (name) {
        Ext.ClassManager.set(name, cls);
        var aliases = [].concat(body.alias || [], body.xtype ? 'widget.' + body.xtype : []);
        for (var i = 0; i < aliases.length; ++i) {
            Ext.ClassManager.aliases[aliases[i]] = name;
        }
    }
    if (callback) {
        callback.call(cls, cls);
    }
    return cls;
};

Ext.create = function (name, config) {
    var cls = (typeof name === 'string') ? Ext.ClassManager.get(name) : name;
    if (!cls) {
        throw new Error('Unknown class: ' + name);
    }
    return new cls(config);
};

Ext.onReady = function (fn, scope) {
    var doc = Ext.global.document;
    if (!doc || doc.readyState === 'complete' || doc.readyState === 'interactive') {
        fn.call(scope);
    } else {
        doc.addEventListener('DOMContentLoaded', function () {
            fn.call(scope);
        });
    }
};

Ext.application = function (config) {
    Ext.onReady(function () {
        var cls = Ext.define(config.name + '.app.$Application', Ext.apply({
            extend: config.extend || 'Ext.app.Application'
        }, config));
        Ext.app.instance = new cls();
    });
};

/* The class loader: classes are loaded by the build (or bootstrap), so this only records paths. */
Ext.Loader = {
    paths: {},

    setPath: function (name, path) {
        Ext.Loader.paths[name] = path;
    },

    setConfig: function () {
    }
};

Ext.require = function () {
};
