/**
 * A model of the application, made by "sencha generate model".
 */
Ext.define('{appName}.model.{name}', {
    extend: '{base}',

    fields: [
{[values.fields.split(",").map(function (f) { var p = f.split(":"); return "        { name: '" + p[0] + "', type: '" + p[1] + "' }"; }).join(",\n")]}
    ]
});
