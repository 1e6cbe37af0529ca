package com.sencha.tools.pkg.model;

import com.sencha.security.Signature;

//-----------------------------------------------------------------------------

/**
 * A platform definition.
 */
public class Platform
{
    //----------------------------------
    // Embedded
    //

    /**
     * Callback for iterating over platforms.
     */
    public interface Each
    {
        /**
         * Called for each platform.
         * @param platform
         * @param platformName
         */
        void onPlatform( Platform platform, String platformName);
    }

    //----------------------------------
    // Data Members
    //

    public Content[] content;
    /**
     * Each platform carries its own content groups and signatures. Its name is not stored here;
     * Each.onPlatform receives it alongside the platform.
     */
    public Signature.Data[] signatures;
}
