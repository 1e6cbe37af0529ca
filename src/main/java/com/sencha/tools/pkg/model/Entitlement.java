package com.sencha.tools.pkg.model;

import com.sencha.util.Persist;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

//-----------------------------------------------------------------------------

/**
 * Defines entitlement authorization based upon downloaded version and
 * the highest version specified.
 */
public class Entitlement extends Persist.BasicElement<Entitlement>
{
    //----------------------------------
    // Data
    //

    /**
     * The data for {@link Entitlement}.
     */
    public static class Data extends Persist.DataObject<Entitlement>
    {
        public String downVer;
        public String version;

        @Override
        public Entitlement spawn()
        {
            return new Entitlement( this);
        }
    }

    //----------------------------------
    // Constructor
    //

    /**
     * Construct from data.
     * @param data The data to init from.
     */
    public Entitlement( Data data)
    {
        // This is the inverse of getData, which writes both versions back as strings.
        _downVersion = Version.parse( data.downVer);
        _version = Version.parse( data.version);
    }

    /**
     * Constructor
     */
    public Entitlement()
    {
    }

    @Override
    public Data getData()
    {
        Data data = new Data();

        // Both versions must be set before saving, because a null version fails here.
        data.downVer = _downVersion.toString();
        data.version = _version.toString();

        return data;
    }

    /**
     * The version of the package at download time.
     * @return Version.
     */
    public Version getDownVersion()
    {
        return _downVersion;
    }

    /**
     * The version of the package at download time.
     * @param v Version.
     */
    public void setDownVersion( Version v)
    {
        _downVersion = v;
    }

    /**
     * The highest version of the package to allow.
     * @return Version.
     */
    public Version getVersion()
    {
        return _version;
    }

    /**
     * The highest version of the package to allow.
     * @param v Version.
     */
    public void setVersion( Version v)
    {
        _version = v;
    }

    /**
     * Create a new {@code VersionRange} from the entitlement.
     * @return The new version range.
     */
    public VersionRange getVersionRange()
    {
        // The range runs from the download version to the highest allowed version, and
        // ActivationKey.activates tests package versions against it. A new range is built on each
        // call.
        return new VersionRange( _downVersion, _version);
    }

    //-------------------------------
    // Data Members
    //

    private Version _downVersion;
    private Version _version;
}
