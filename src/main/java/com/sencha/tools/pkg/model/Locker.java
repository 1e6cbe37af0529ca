package com.sencha.tools.pkg.model;

//-----------------------------------------------------------------------------

/**
 * A locker defines restrictions on paths and a set of trusted signer filter
 * regular expressions.
 */
public class Locker
{
    //----------------------------------
    // Data Members
    //

    public Content[] content;
    public String[] trust;
    public String downVersion;
    public String upVersion;
    public String key;

    //----------------------------------
    // Methods
    //

    public Seal.Secret.Data getSealedData()
    {
        // Only the version bounds go into the sealed secret. Content, trust and key stay in the
        // locker, and Secret(Locker) builds the cryptor from key separately.
        Seal.Secret.Data ret = new Seal.Secret.Data();
        ret.downVersion = downVersion;
        ret.upVersion = upVersion;
        return ret;
    }
}
