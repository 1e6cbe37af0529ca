/**
 * A view of the application, made by "sencha generate view", with its controller and view model.
 */
Ext.define('{appName}.view.{name}', {
    extend: '{baseClass}',
    xtype: '{mvcName}',

    requires: [
        '{appName}.view.{name}Controller',
        '{appName}.view.{name}Model'
    ],

    controller: '{mvcName}',
    viewModel: '{mvcName}',

    title: '{name}'
});
