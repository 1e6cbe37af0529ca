/*
 * STAND-IN for a framework SDK (see ../../README.txt): the base of device profiles; a profile is
 * used when isActive() returns true.
 */
Ext.define('Ext.app.Profile', {
    extend: 'Ext.Base',

    isActive: function () {
        return true;
    }
});
