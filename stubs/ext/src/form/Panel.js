/*
 * STAND-IN for a framework SDK (see ../../README.txt): a panel showing a labelled input for each
 * of its "fields" ({name, type, label}).
 */
Ext.define('Ext.form.Panel', {
    extend: 'Ext.panel.Panel',

    fields: [],

    render: function (parentEl) {
        var el = Ext.panel.Panel.prototype.render.call(this, parentEl),
            doc = Ext.global.document;
        for (var i = 0; i < this.fields.length; ++i) {
            var field = this.fields[i],
                label = doc.createElement('label'),
                input = doc.createElement('input');
            label.textContent = field.label || field.name;
            input.name = field.name;
            label.appendChild(input);
            el.appendChild(label);
        }
        return el;
    }
});
