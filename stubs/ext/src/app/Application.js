/*
 * STAND-IN for a framework SDK (see ../../README.txt): the application class. On creation it runs
 * launch() and then shows the mainView (a class name) in a viewport.
 */
Ext.define('Ext.app.Application', {
    extend: 'Ext.Base',
    requires: [
        'Ext.container.Viewport'
    ],

    name: null,
    mainView: null,

    initialize: function () {
        if (this.launch) {
            this.launch();
        }
        if (this.mainView) {
            this.viewport = Ext.create('Ext.container.Viewport', {
                items: [ Ext.create(this.mainView) ]
            });
        }
    }
});
