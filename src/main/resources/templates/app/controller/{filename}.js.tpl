/**
 * A controller of the application, made by "sencha generate controller".
 */
Ext.define('{appName}.controller.{name}', {
    extend: 'Ext.app.Controller',

    init: function () {
        // the controller has been set up
    }
});
