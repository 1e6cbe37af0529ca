/*
 * STAND-IN for a framework SDK (see ../../README.txt): the base of view models, holding plain data.
 */
Ext.define('Ext.app.ViewModel', {
    extend: 'Ext.Base',

    data: null,

    get: function (name) {
        return this.data ? this.data[name] : undefined;
    }
});
