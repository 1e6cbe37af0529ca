/*
 * STAND-IN for a framework SDK (see ../README.txt): the root of all classes.
 */
// @define Ext.Base
// @require Ext
// @tag core

Ext.Base = function () {
};

Ext.Base.prototype.constructor = function (config) {
    Ext.apply(this, config);
    if (this.initialize) {
        this.initialize();
    }
    return this;
};

Ext.Base.prototype.$className = 'Ext.Base';
Ext.classes['Ext.Base'] = Ext.Base;
