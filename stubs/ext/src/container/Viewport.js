/*
 * STAND-IN for a framework SDK (see ../../README.txt): the container that fills the page body.
 */
Ext.define('Ext.container.Viewport', {
    extend: 'Ext.container.Container',

    initialize: function () {
        this.render(Ext.global.document.body);
    }
});
