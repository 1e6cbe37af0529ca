/*
 * STAND-IN for the framework's template compiler (another product, not part of this project).
 * Loaded by XTemplatePrecompiler ("compile optimize -xtemplate-precompile") into its Rhino host.
 *
 *   getTplFn(tpl[, configSource])   returns the source of a function body whose value is the
 *                                   compiled template: function (out, values, parent, xindex,
 *                                   xcount) that pushes the filled text onto the array "out"
 *
 * Compiled subset: literal text and the fields {name} {a.b} (the value, '' when undefined),
 * {.} (the values themselves) and {#} (xindex). Anything else (<tpl> blocks, {[expr]},
 * {name:format}) throws, and the precompiler then keeps the template as written.
 */

function getTplFn(tpl, configSource) {
    var text = String(tpl),
        re = /\{(\.|#|[\w$]+(?:\.[\w$]+)*)\}/g,
        parts = [], last = 0, m;

    function literal(s) {
        if (/<tpl\b|<\/tpl>|\{\[|\{[\w$.#]+:/.test(s)) {
            throw new Error('Template not supported by this stand-in: ' + text);
        }
        return JSON.stringify(s);
    }

    while ((m = re.exec(text)) !== null) {
        if (m.index > last) {
            parts.push(literal(text.substring(last, m.index)));
        }
        last = re.lastIndex;
        if (m[1] === '.') {
            parts.push('get(values, [])');
        } else if (m[1] === '#') {
            parts.push('get(xindex, [])');
        } else {
            parts.push('get(values, ' + JSON.stringify(m[1].split('.')) + ')');
        }
    }
    if (last < text.length) {
        parts.push(literal(text.substring(last)));
    }

    return 'var get = function (v, names) {\n' +
        '    for (var i = 0; i < names.length && v != null; ++i) {\n' +
        '        v = v[names[i]];\n' +
        '    }\n' +
        '    return v == null ? \'\' : v;\n' +
        '};\n' +
        'return function (out, values, parent, xindex, xcount) {\n' +
        '    out.push(' + (parts.length ? parts.join(', ') : '\'\'') + ');\n' +
        '};';
}
