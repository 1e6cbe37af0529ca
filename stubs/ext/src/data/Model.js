/*
 * STAND-IN for a framework SDK (see ../../README.txt): a record with named fields.
 */
Ext.define('Ext.data.Model', {
    extend: 'Ext.Base',

    fields: [],

    constructor: function (data) {
        this.data = Ext.apply({}, data);
        return this;
    },

    get: function (name) {
        return this.data[name];
    },

    set: function (name, value) {
        this.data[name] = value;
    }
});
