/*
 * STAND-IN for a framework SDK (see ../../README.txt): a component holding child components, given
 * as instances, class names ({xclass: ...}) or aliases ({xtype: ...}).
 */
Ext.define('Ext.container.Container', {
    extend: 'Ext.Component',

    render: function (parentEl) {
        var el = Ext.Component.prototype.render.call(this, parentEl);
        var items = this.items || [];
        for (var i = 0; i < items.length; ++i) {
            var item = items[i];
            if (!(item instanceof Ext.Base)) {
                var name = item.xclass || Ext.ClassManager.getNameByAlias('widget.' + (item.xtype || 'component'));
                item = Ext.create(name, item);
            }
            item.render(el);
        }
        return el;
    }
});
