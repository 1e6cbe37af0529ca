package com.sencha.tools.pkg.model;

import com.sencha.exceptions.ExState;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;
import com.sencha.util.VersionRange;

import java.util.UUID;

//-----------------------------------------------------------------------------

/**
 * An activation key is a means for authorizing an individual to have access to
 * security seal that containing cryptor keys for a named locker.
 */
public class ActivationKey extends Persist.BasicElement<ActivationKey>
{
    //----------------------------------
    // Data
    //

    /**
     * The data for an {@link ActivationKey}
     */
    public static class Data extends Persist.DataObject<ActivationKey>
    {
        public String id;
        public String locker;
        public String key;
        public String data;

        @Override
        public ActivationKey spawn()
        {
            return new ActivationKey( this);
        }
    }

    //----------------------------------
    // Constructors
    //

    /**
     * Construct from data.
     * @param data The key data store.
     */
    public ActivationKey( Data data)
    {
        _id = data.id;
        _lockerName = data.locker;
        _key = data.key;
        _data = data.data;
    }

    /**
     * Empty constructor.
     */
    public ActivationKey()
    {
        // New keys get a random lower-case UUID. Store lookups compare IDs ignoring case.
        _id = UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Bind the key to a certificate.
     * @param cert The certificate.
     * @return This key.
     */
    public ActivationKey bind( Certificate cert)
    {
        _certificate = cert;

        // A stored wrapped key takes precedence and is unwrapped with the certificate to recover
        // the cryptor. Only when no wrapped key exists is a cryptor set through setCryptor wrapped
        // for this certificate, so key and cryptor agree after binding.
        if( _key != null)
        {
            _cryptor = Cryptor.unwrap( _certificate, _key);
        }
        else if( _cryptor != null)
        {
            _key = _cryptor.wrap( cert);
        }

        // The cryptor must be resolved first because stored entitlement ciphertext is decrypted
        // with it. Without ciphertext, an entitlement set before binding is encrypted now through
        // setEntitlement.
        if( _data != null)
        {
            String json = _cryptor.decrypt( _data);
            _entitlement = JsonUtil.fromJson( json, Entitlement.Data.class).spawn();
        }
        else if( _entitlement != null)
        {
            setEntitlement( _entitlement);
        }

        return this;
    }

    @Override
    public ActivationKey clone()
    {
        // The copy is bound again to the same certificate, so its cryptor and entitlement are
        // derived from its own key and data.
        ActivationKey cl = super.clone();

        if( _certificate != null)
        {
            cl.bind( _certificate);
        }

        return cl;
    }

    @Override
    public Data getData()
    {
        Data data = new Data();

        data.id = getId();
        data.locker = getLockerName();
        // Only the wrapped key and the entitlement ciphertext are written. The cryptor and plain
        // entitlement never are.
        data.data = _data;
        data.key = _key;

        return data;
    }

    /**
     * Returns true if this key activates the given package.
     * @param pkg The package.
     * @return true if this key activates the given package.
     */
    public boolean activates( Model.Package pkg)
    {
        // Raises when the entitlement is still encrypted, which means the key was never bound.
        VersionRange range = getEntitlement().getVersionRange();
        return range.contains( pkg.getVersion());
    }

    /**
     * Get the cryptor.
     * @return The cryptor.
     */
    public Cryptor getCryptor()
    {
        if( _cryptor == null)
        {
            new ExState( "ActivationKey requires a Certificate for decryption").raise();
        }
        return _cryptor;
    }

    /**
     * Set the cryptor.
     * @param cryptor The cryptor.
     */
    public void setCryptor( Cryptor cryptor)
    {
        _cryptor = cryptor;
    }

    /**
     * Get the entitlement
     * @return The entitlement
     */
    public Entitlement getEntitlement()
    {
        // Ciphertext without a decoded entitlement means no certificate was bound. A key with
        // neither returns null.
        if( _entitlement == null && _data != null)
        {
            new ExState( "ActivationKey requires a Certificate for decryption").raise();
        }
        return _entitlement;
    }

    /**
     * Set the entitlement.
     * @param ent The entitlement.
     */
    public void setEntitlement( Entitlement ent)
    {
        // Without a cryptor the ciphertext is cleared rather than left stale. An entitlement set
        // before a cryptor exists is encrypted later by bind.
        if( ent != null && _cryptor != null)
        {
            String json = ent.toJson();
            _data = _cryptor.encrypt( json);
        }
        else
        {
            _data = null;
        }
        _entitlement = ent;
    }

    /**
     * Get the ID of this key. An ID is a random UUID provided when this key is
     * created.
     * @return The key ID
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Set the key ID.
     * @param id The key ID and UUID.
     */
    public void setId( String id)
    {
        _id = id;
    }

    /**
     * Get the name of the locker.
     * @return The name of the locker.
     */
    public String getLockerName()
    {
        return _lockerName;
    }

    /**
     * Set the name of the locker.
     * @param name The name of the locker.
     */
    public void setLockerName( String name)
    {
        _lockerName = name;
    }

    /**
     * Return true if the key is bound to a certificate.
     * @return true if the key is bound to a certificate.
     */
    public boolean isBound()
    {
        return _certificate != null;
    }

    //----------------------------------
    // Data Members
    //

    private Certificate _certificate;
    private Cryptor _cryptor;
    private Entitlement _entitlement;

    private String _id;
    private String _key;
    private String _data;
    private String _lockerName;
}
