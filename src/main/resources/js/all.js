/*
 * Template filling for the generator (loaded by XTemplateTransformer into its Rhino host).
 *
 *   evalDataObj(tpl, data)         fills tpl from data (a Java Map or a script object)
 *   evalDataStr(tpl, json, data)   the same, from a JSON string merged with data
 *
 * Template syntax (a plain subset of XTemplate):
 *   {name} {a.b}        the value, '' when undefined
 *   {name:capitalize}   the value through a formatter: capitalize, uncapitalize, lowercase,
 *                       uppercase, trim
 *   {.} {#}             inside <tpl for>: the current item, its 1-based index
 *   {[expr]}            a script expression; "values" is the current data, "parent" the outer
 *   <tpl if="expr">...<tpl elseif="expr">...<tpl else>...</tpl>
 *   <tpl for="name">...</tpl>   repeats the body for each item of an array (or once for an object)
 * Anything else is copied as is.
 */

function toScript(value, depth) {
    depth = depth || 0;
    if (value === null || value === undefined || depth > 20) {
        return value;
    }
    if (value instanceof java.lang.String || value instanceof java.lang.Character) {
        return String(value);
    }
    if (value instanceof java.lang.Boolean) {
        return value.booleanValue();
    }
    if (value instanceof java.lang.Number) {
        return value.doubleValue();
    }
    if (value instanceof java.util.Map) {
        var obj = {};
        for (var it = value.keySet().iterator(); it.hasNext(); ) {
            var key = it.next();
            obj[String(key)] = toScript(value.get(key), depth + 1);
        }
        return obj;
    }
    if (value instanceof java.util.Collection) {
        var arr = [];
        for (var it2 = value.iterator(); it2.hasNext(); ) {
            arr.push(toScript(it2.next(), depth + 1));
        }
        return arr;
    }
    if (value instanceof java.lang.Object && value.getClass().isArray()) {
        var list = [];
        for (var i = 0; i < value.length; ++i) {
            list.push(toScript(value[i], depth + 1));
        }
        return list;
    }
    return value;
}

function tplLookup(values, path, item, index) {
    if (path === '.') {
        return item;
    }
    if (path === '#') {
        return index;
    }
    var parts = path.split('.'), ret = values;
    for (var i = 0; i < parts.length; ++i) {
        if (ret === null || ret === undefined) {
            return undefined;
        }
        ret = ret[parts[i]];
    }
    return ret;
}

function tplEval(expr, values, parent, item, index) {
    return (new Function('values', 'parent', 'xindex', '$item',
        'with (values || {}) { return (' + expr + '); }'))(values, parent, index, item);
}

// Splits the text into a tree: strings, {if: [[cond, body]...], else: body}, {for: name, body}
function tplParse(text) {
    var re = /<tpl\s+(if|elseif|for)\s*=\s*"([^"]*)"\s*>|<tpl\s+else\s*>|<\/tpl>/g,
        root = [], stack = [], cur = root, last = 0, m;

    while ((m = re.exec(text)) !== null) {
        if (m.index > last) {
            cur.push(text.substring(last, m.index));
        }
        last = re.lastIndex;

        var tag = m[0];
        if (tag === '</tpl>') {
            if (!stack.length) {
                throw new Error('Unmatched </tpl> in template');
            }
            cur = stack.pop().parentBody;
        } else if (m[1] === 'if' || m[1] === 'for') {
            var node = (m[1] === 'if') ? { branches: [[m[2], []]], otherwise: null }
                                       : { loop: m[2], body: [] };
            node.parentBody = cur;
            cur.push(node);
            stack.push(node);
            cur = node.body || node.branches[0][1];
        } else {
            var top = stack[stack.length - 1];
            if (!top || !top.branches) {
                throw new Error('<tpl else> outside <tpl if> in template');
            }
            if (m[1] === 'elseif') {
                top.branches.push([m[2], cur = []]);
            } else {
                cur = top.otherwise = [];
            }
        }
    }
    if (stack.length) {
        throw new Error('Missing </tpl> in template');
    }
    if (last < text.length) {
        root.push(text.substring(last));
    }
    return root;
}

var tplFormats = {
    capitalize: function (s) { return s.charAt(0).toUpperCase() + s.substring(1); },
    uncapitalize: function (s) { return s.charAt(0).toLowerCase() + s.substring(1); },
    lowercase: function (s) { return s.toLowerCase(); },
    uppercase: function (s) { return s.toUpperCase(); },
    trim: function (s) { return s.replace(/^\s+|\s+$/g, ''); }
};

function tplFillText(text, values, parent, item, index) {
    return text.replace(/\{\[([\s\S]*?)\]\}|\{([\w$.#]+|\.)(?::(\w+))?\}/g, function (all, expr, path, fmt) {
        if (fmt && !tplFormats[fmt]) {
            return all;
        }
        var v = expr ? tplEval(expr, values, parent, item, index)
                     : tplLookup(values, path, item, index);
        v = (v === null || v === undefined) ? '' : String(v);
        return fmt ? tplFormats[fmt](v) : v;
    });
}

function tplRun(nodes, values, parent, item, index) {
    var out = [];
    for (var i = 0; i < nodes.length; ++i) {
        var node = nodes[i];
        if (typeof node === 'string') {
            out.push(tplFillText(node, values, parent, item, index));
        } else if (node.branches) {
            var body = node.otherwise;
            for (var b = 0; b < node.branches.length; ++b) {
                if (tplEval(node.branches[b][0], values, parent, item, index)) {
                    body = node.branches[b][1];
                    break;
                }
            }
            if (body) {
                out.push(tplRun(body, values, parent, item, index));
            }
        } else {
            var list = (node.loop === '.') ? item : tplLookup(values, node.loop, item, index);
            if (list !== null && list !== undefined) {
                if (!(list instanceof Array)) {
                    list = [list];
                }
                for (var k = 0; k < list.length; ++k) {
                    var v = list[k];
                    out.push(tplRun(node.body, (v !== null && typeof v === 'object') ? v : values,
                        values, v, k + 1));
                }
            }
        }
    }
    return out.join('');
}

function evalDataObj(tpl, data) {
    var values = toScript(data) || {};
    return tplRun(tplParse(String(tpl)), values, null, values, 1);
}

function evalDataStr(tpl, json, data) {
    var values = json ? eval('(' + String(json) + ')') : {},
        more = toScript(data);
    if (more) {
        for (var key in more) {
            values[key] = more[key];
        }
    }
    return tplRun(tplParse(String(tpl)), values, null, values, 1);
}
