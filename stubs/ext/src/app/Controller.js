/*
 * STAND-IN for a framework SDK (see ../../README.txt): the base of application controllers.
 */
Ext.define('Ext.app.Controller', {
    extend: 'Ext.Base',

    init: function () {
    }
});
