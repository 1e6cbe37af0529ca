/**
 * The controller of the view {appName}.view.{name}.
 */
Ext.define('{appName}.view.{name}Controller', {
    extend: 'Ext.app.ViewController',

    alias: 'controller.{mvcName}'
});
