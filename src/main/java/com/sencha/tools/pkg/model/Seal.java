package com.sencha.tools.pkg.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.Persist;
import com.sencha.util.Version;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

//-----------------------------------------------------------------------------

/**
 * A package seal contains a locker secret that is encrypted for those
 * trusted developers for the locker.
 */
public class Seal extends Persist.BasicElement<Seal>
{
    //----------------------------------
    // Data
    //

    /**
     * The locker data as encrypted.
     */
    public static class Secret extends Persist.BasicElement<Secret>
    {
        //----------------------------------
        // Data
        //

        /**
         * The secret data we are encrypting.
         */
        public static class Data extends Persist.DataObject<Secret>
        {
            public String downVersion;
            public String upVersion;

            @Override
            public Secret spawn()
            {
                return new Secret( this);
            }
        }
        
        //----------------------------------
        // Constructors
        //

        /**
         * Construct from data.
         * @param data The data to initialize from.
         */
        public Secret( Data data)
        {
            init( data);
        }
        
        /**
         * Construct from a locker. This initializes the secret data from the
         * {@code Locker} data and initializes the cryptor from the the locker
         * {@code key}.
         * @param locker
         */
        public Secret( Locker locker)
        {
            // Versions come from the locker and the cryptor from the locker key. encrypt needs
            // both.
            init( locker.getSealedData());
            _cryptor = Cryptor.create( locker.key);
        }

        /**
         * Construct an empty secret used for decrypting a seal secret.
         */
        public Secret()
        {
        }

        /**
         * Authorize an authorized entity (Certificate).
         * @param cert The certificate to authorize.
         * @param entitlement The entitlement the certificate can download
         * authorized packages. When this is null a default entitlement will be
         * used and will be based upon the package being downloaded.
         */
        public ActivationKey authorize( Certificate cert, Entitlement entitlement)
        {
            Entitlement ent = entitlement;
            
            // The secret must be attached to a seal first, as getSecret does. The seal supplies
            // the locker name and, for the default entitlement, the package.
            Seal seal = getSeal();

            // The default entitlement runs from this secret's down version up to the current
            // package version.
            if( ent == null)
            {
                Model.Package pkg = seal.getPackage();
                ent = new Entitlement();
                ent.setDownVersion( getDownVersion());
                ent.setVersion( pkg.getVersion());
            }

            // The cryptor is set before bind so that bind wraps it for the certificate into the
            // key. The entitlement is set after the cryptor so that it is encrypted with it.
            ActivationKey key = new ActivationKey();
            key.setLockerName( seal.getName());
            key.setCryptor( getCryptor());
            key.bind( cert);
            key.setEntitlement( ent);
            
            return key;
        }

        /**
         * Uses the default entitlement derived from the seal's package.
         */
        public ActivationKey authorize( Certificate cert)
        {
            return authorize( cert, null);
        }
        
        /**
         * Construct and initialize a new local secret by decrypting secret data
         * with a certfiicate's private key.
         * @param cert The certificate from which to acquire the private key.
         * @param key The ciphertext key to unwrap with the private key.
         * @param encryptedData The encrypted secret data.
         * @return The new initialized secret.
         */
        public static Secret decrypt
        (
            Certificate cert,
            String key,
            String encryptedData
        )
        {
            Secret secret = new Secret();
            // The wrapped key is unwrapped with the certificate to get the locker cryptor before
            // the data can be read.
            secret.setCryptor( Cryptor.unwrap( cert, key));
            return secret.decrypt( encryptedData);
        }

        /**
         * Construct and initialize a new local secret by decrypting secret data
         * with a known key.
         * @param key The activation key.
         * @param encryptedData The encrypted secret data.
         * @return The new initialized secret.
         */
        public static Secret decrypt( ActivationKey key, String encryptedData)
        {
            Secret secret = new Secret();
            // Raises if the activation key has no cryptor, meaning it was never bound.
            secret.setCryptor( key.getCryptor());
            return secret.decrypt( encryptedData);
        }

        /**
         * Decrypt the locker secret data and init from it.
         * @param encryptedData The encrypted secret data.
         */
        public Secret decrypt( String encryptedData)
        {
            // Both version fields are replaced by the decoded ones.
            String json = _cryptor.decrypt( encryptedData);
            Data data = JsonUtil.fromJson( json, Data.class);
            init( data);
            return this;
        }
        
        /**
         * Encrypt the locker secret data with our cryptor.
         * @return The ciphertext of the secret data.
         */
        public String encrypt()
        {
            Data data = getData();
            return _cryptor.encrypt( data.toJson());
        }

        @Override
        public Data getData()
        {
            Data data = new Data();

            data.downVersion = ObjectUtil.toStringNotEmpty( _downVersion);
            data.upVersion = ObjectUtil.toStringNotEmpty( _upVersion);

            return data;
        }

        /**
         * Get the secret cryptor.
         * @return The secret cryptor.
         */
        public Cryptor getCryptor()
        {
            return _cryptor;
        }

        public void setCryptor( Cryptor cryptor)
        {
            _cryptor = cryptor;
        }
        
        public Seal getSeal()
        {
            return _seal;
        }
        
        public void setSeal( Seal seal)
        {
            _seal = seal;
        }
        
        public Version getDownVersion()
        {
            return _downVersion;
        }

        public void setDownVersion( Version v)
        {
            _downVersion = v;
        }

        public Version getUpVersion()
        {
            return _upVersion;
        }

        public void setUpVersion( Version v)
        {
            _upVersion = v;
        }
        
        //----------------------------------
        // Private
        //

        /**
         * Initialize the secret data from a data object.
         * @param data The data to initialize from.
         */
        private void init( Data data)
        {
            // Null data clears both versions instead of keeping earlier values.
            if( data == null)
            {
                _upVersion = null;
                _downVersion = null;
            }
            else
            {
                _downVersion = Version.parse( data.downVersion);
                _upVersion = Version.parse( data.upVersion);
            }
        }

        //----------------------------------------
        // Data Members

        private transient Cryptor _cryptor;
        private transient Seal _seal;
        
        /**
         * Only the versions are saved state. The cryptor and seal above are transient and must be
         * set again after loading.
         */
        private Version _downVersion;
        private Version _upVersion;
    }

    /**
     * Seal data to be saved in a package.
     */
    public static class Data extends Persist.DataObject<Seal>
    {
        public String data;
        public Map<String, String> keys;

        @Override
        public Seal spawn()
        {
            return new Seal( this);
        }
    }

    //----------------------------------
    // Constructors
    //

    /**
     * Construct from data.
     * @param data The data to initialize from.
     */
    public Seal( Data data)
    {
        // The name and package are not part of the data and stay null until setName and setPackage
        // are called.
        _secretEncrypted = data.data;
        // Entries are copied, so this seal's map is separate from the data object's map.
        for( Map.Entry<String, String> ent : data.keys.entrySet())
        {
            _keys.put( ent.getKey(), ent.getValue());
        }
    }

    /**
     * Construct a new seal.
     * @param name The name of the seal, the locker name.
     * @param locker The locker definition containing the secret to be sealed.
     * @param owner The owner of the seal and restricted locker secrets.
     * @param trustees The map of certificates that are trusted and may also see
     * the seal's locker secret.
     */
    public Seal( String name, Locker locker, Certificate owner, Certificate.Store trustees)
    {
        // The secret is encrypted once under the locker cryptor. Each reader gets only that
        // cryptor wrapped with its public key, so adding a reader never re-encrypts the data.
        Secret secret = new Secret( locker);

        _name = name;
        _secretEncrypted = secret.encrypt();

        // The owner always gets a key, even without trustees or trust entries.
        addKey( secret, owner);

        if( trustees != null && locker.trust != null)
        {
            for( String trust : locker.trust)
            {
                // One trust name may match several certificates, and each gets its own key. A
                // certificate matched twice, or equal to the owner, is stored once because keys
                // are mapped by certificate ID.
                Collection<Certificate> certs = trustees.getByName( trust);
                if( certs.isEmpty())
                {
                    _logger.warn( "No certificate available for {}", trust);
                }
                else
                {
                    for( Certificate cert : certs)
                    {
                        addKey( secret, cert);
                    }
                }
            }
        }
    }

    @Override
    public Data getData()
    {
        Data data = new Data();

        data.data = _secretEncrypted;
        // A fresh map is built, so saved data does not share the live key map.
        data.keys = new HashMap<>();
        for( Map.Entry<String, String> ent : _keys.entrySet())
        {
            data.keys.put( ent.getKey(), ent.getValue());
        }

        return data;
    }
    
    /**
     * Get the name of the seal (the name of the locker this seals).
     * @return The seal name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Set the name of the seal.
     * @param name The name.
     */
    public void setName( String name)
    {
        _name = name;
    }
    
    /**
     * Get the seal's encompassing package.
     * @return The seal's encompassing package.
     */
    public Model.Package getPackage()
    {
        return _package;
    }

    /**
     * Set the seal's encompassing package.
     * @param pkg The seal's encompassing package.
     */
    public void setPackage( Model.Package pkg)
    {
        _package = pkg;
    }

    /**
     * Return the seal's secret as unsealed with an activation key.
     * @param key The activation key.
     * @return The seal's secret unsealed.
     */
    public Secret getSecret( ActivationKey key)
    {
        // Raises if the activation key is unbound. The secret is tied to this seal so authorize
        // can use its name and package.
        Secret secret = Secret.decrypt( key, _secretEncrypted);
        secret.setSeal( this);
        return secret;
    }

    /**
     * Return the seal's secret as unsealed with a certificate's private key.
     * @param cert The certificate to unseal with..
     * @return The seal's secret unsealed.
     */
    public Secret getSecret( Certificate cert)
    {
        // Returns null when this certificate was never given a key in this seal, and no decryption
        // is attempted.
        String key = _keys.get( cert.getId());
        if( key == null)
        {
            return null;
        }
        Secret secret = Secret.decrypt( cert, key, _secretEncrypted);
        secret.setSeal( this);
        return secret;
    }
    
    /**
     * Return true if the certificate with the given ID is one of the
     * trusted signers for this seal.
     * @param id The certificate ID.
     * @return true if the certificate with the given ID is one of the
     * trusted signers for this seal.
     */
    public boolean isTrusted( String id)
    {
        // Having a wrapped key in this seal counts as trusted, so the owner is included.
        return _keys.containsKey( id);
    }

    //----------------------------------
    // Private
    //

    /**
     * Add a key to our map by encrypting the secret's cryptor key with the
     * given certificate's public key. The certificate's ID is used as the key
     * name for the cryptor ciphertext key.
     * @param secret The secret we are adding a key for.
     * @param cert The certificate.
     */
    private void addKey( Secret secret, Certificate cert)
    {
        // Keys are stored by certificate ID, so a second key for the same certificate replaces the
        // first.
        String keyCipherText = secret.getCryptor().wrap( cert.getPublicKey());
        _keys.put( cert.getId(), keyCipherText);
    }

    //----------------------------------
    // Data Members
    //

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The package and name are not saved with the seal data.
     */
    private transient Model.Package _package;
    private transient String _name;

    private final Map<String, String> _keys = new HashMap<>();
    private String _secretEncrypted;
}
