/**
 * A form of the application, made by "sencha generate form".
 */
Ext.define('{appName}.view.{name}', {
    extend: 'Ext.form.Panel',
    xtype: '{xtype}',

    title: '{name}',

    fields: [
{[values.fields.split(",").map(function (f) { var p = f.split(":"); return "        { name: '" + p[0] + "', type: '" + p[1] + "', label: '" + p[2] + "' }"; }).join(",\n")]}
    ]
});
