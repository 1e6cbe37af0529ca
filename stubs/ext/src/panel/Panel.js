/*
 * STAND-IN for a framework SDK (see ../../README.txt): a container with a title.
 */
Ext.define('Ext.panel.Panel', {
    extend: 'Ext.container.Container',

    title: ''
});
