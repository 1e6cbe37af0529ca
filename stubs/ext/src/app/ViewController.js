/*
 * STAND-IN for a framework SDK (see ../../README.txt): the base of controllers bound to one view.
 */
Ext.define('Ext.app.ViewController', {
    extend: 'Ext.Base',

    getView: function () {
        return this.view;
    }
});
