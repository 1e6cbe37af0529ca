/**
 * A device profile of the application, made by "sencha generate profile".
 */
Ext.define('{appName}.profile.{name}', {
    extend: 'Ext.app.Profile',

    isActive: function () {
        // return true when the app runs on the devices this profile is for
        return true;
    }
});
