package com.sencha.tools.pkg.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

//-----------------------------------------------------------------------------

/**
 * A store of activation keys, optionally backed by a local file.
 */
public class ActivationKeyStore extends Persist.BasicElement<ActivationKeyStore>
{
    //----------------------------------
    // Data
    //

    /**
     * The data for an {@code ActivationKeyStore}.
     */
    public static class Data extends Persist.DataObject<ActivationKeyStore>
    {
        public ActivationKey.Data[] activate;

        @Override
        public ActivationKeyStore spawn()
        {
            return new ActivationKeyStore( this);
        }
    }

    //----------------------------------
    // Static
    //

    /**
     * Construct a new store loaded from the given file.
     * @param file The file to load from and save to.
     * @return The new store.
     */
    public static ActivationKeyStore get( File file)
    {
        Data data;

        // A missing file gives an empty store that still keeps the file, so save() later writes to
        // this path.
        if( !file.exists())
        {
            data = new Data();
        }
        else
        {
            data = JsonUtil.loadJson( file, Data.class);
        }

        ActivationKeyStore store = new ActivationKeyStore( data);
        store.setFile( file);

        return store;
    }

    //----------------------------------
    // Constructors
    //

    /**
     * Construct from data.
     * @param data The store data.
     */
    public ActivationKeyStore( Data data)
    {
        // Null data and a null key array both give an empty store. Loaded keys stay unbound until
        // bind is called.
        if( data != null && data.activate != null)
        {
            for( ActivationKey.Data keyData : data.activate)
            {
                _keys.add( new ActivationKey( keyData));
            }
        }
    }

    /**
     * Constructor.
     */
    public ActivationKeyStore()
    {
    }

    /**
     * Bind the store to a certificate.
     * @param cert The certificate.
     * @return This store.
     */
    public ActivationKeyStore bind( Certificate cert)
    {
        _certificate = cert;
        // Keys are bound only when the certificate has a private key. The certificate is stored
        // either way, so later addKey calls still bind to it.
        if( cert.getPrivateKey() != null)
        {
            for( ActivationKey key : _keys)
            {
                key.bind( cert);
            }
        }

        return this;
    }

    @Override
    public ActivationKeyStore clone()
    {
        ActivationKeyStore store = super.clone();
        // The clone is bound again so its keys are bound to the same certificate.
        if( _certificate != null)
        {
            store.bind( _certificate);
        }
        return store;
    }

    /**
     * Get the activation key to activate the given package.
     * @param pkg The package.
     * @param lockerName The locker name.
     * @return The activation key to activate the given package.
     */
    public ActivationKey getActivationKey( Model.Package pkg, String lockerName)
    {
        String pkgName = pkg.getCanonicalName().toString();

        _logger.debug( "Get activation key for {}:{}", pkgName, lockerName);

        // A package with no seal for the locker cannot be activated, so null is returned before
        // any key is checked.
        Seal seal = pkg.getSeal( lockerName);
        if( seal == null)
        {
            _logger.warn( "Package {} has no seal for locker \"{}\"", pkgName, lockerName);
            return null;
        }

        // The first key for the locker whose entitlement range contains the package version wins.
        // Insertion order decides between overlapping keys. activates raises if a matching key is
        // unbound.
        for( ActivationKey key : _keys)
        {
            if( key.getLockerName().equals( lockerName))
            {
                if( key.activates( pkg))
                {
                    return key;
                }
                _logger.debug( "Key {} does not activate package {}", key.getId(), pkgName);
            }
            else
            {
                _logger.debug( "Skip activation key {} for {}", key.getId(), key.getLockerName());
            }
        }

        return null;
    }

    @Override
    public Data getData()
    {
        Data data = new Data();

        // An empty store writes a null array. The data constructor reads that back as no keys.
        if( !_keys.isEmpty())
        {
            int index = 0;
            data.activate = new ActivationKey.Data[ _keys.size()];
            for( ActivationKey key : _keys)
            {
                data.activate[ index++] = key.getData();
            }
        }

        return data;
    }

    /**
     * The store certificate.
     * @return The store certificate.
     */
    public Certificate getCertificate()
    {
        return _certificate;
    }

    /**
     * Get an activation key by it's ID
     * @param id The key ID.
     * @return The key or null.
     */
    public ActivationKey getKeyById( String id)
    {
        for( ActivationKey key : _keys)
        {
            // IDs compare ignoring case and the first match is returned. A null id matches
            // nothing.
            if( key.getId().equalsIgnoreCase( id))
            {
                return key;
            }
        }
        return null;
    }

    /**
     * Add an activation key to the store.
     * @param key The key.
     */
    public void addKey( ActivationKey key)
    {
        _keys.add( key);
        // A key that is already bound keeps its own certificate.
        if( _certificate != null && !key.isBound())
        {
            key.bind( _certificate);
        }
    }

    /**
     * Add an activation key from its data.
     * @param data The key data.
     */
    public void addKey( ActivationKey.Data data)
    {
        addKey( data.spawn());
    }

    /**
     * @return The list of activation keys.
     */
    public List<ActivationKey> getKeys()
    {
        // This is the live list, so changes made through it change the store.
        return _keys;
    }

    /**
     * Construct a new activation key and add it to the store.
     * @return The new key.
     */
    public ActivationKey newActivationKey()
    {
        // Unlike addKey, the new key is not bound to the store certificate. It has no locker name
        // or cryptor yet.
        ActivationKey key = new ActivationKey();
        _keys.add( key);
        return key;
    }

    /**
     * Merge another store into this store.
     * @param other The other store.
     */
    public void merge( ActivationKeyStore other)
    {
        if( other != null)
        {
            // Keys whose ID already exists here are skipped, so this store's key wins. Added keys
            // are the other store's instances and are not bound to this store's certificate.
            for( ActivationKey key : other.getKeys())
            {
                ActivationKey existing = getKeyById( key.getId());
                if( existing == null)
                {
                    _keys.add( key);
                }
            }
        }
    }

    /**
     * Set the local file for this store.
     * @param file The file.
     */
    public void setFile( File file)
    {
        _file = file;
    }

    /**
     * Return the local file backing this store.
     * @return The local file backing this store.
     */
    public File getFile()
    {
        return _file;
    }


    /**
     * Save to the backing file when one is set.
     */
    public void save()
    {
        // Without a backing file this does nothing.
        if( getFile() != null)
        {
            save( getFile());
        }
    }

    //----------------------------------
    // Data Members
    //

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final List<ActivationKey> _keys = new ArrayList<>();
    private Certificate _certificate;
    private File _file;
}
