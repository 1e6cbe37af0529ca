/**
 * The view model of the view {appName}.view.{name}.
 */
Ext.define('{appName}.view.{name}Model', {
    extend: 'Ext.app.ViewModel',

    alias: 'viewmodel.{mvcName}',

    data: {
        name: '{name}'
    }
});
