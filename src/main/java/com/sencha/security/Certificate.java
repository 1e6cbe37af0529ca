/*
 * Holds a signed identity and the operations on it: generating a key pair, loading and saving the
 * certificate and its separately stored private key, signing, counter-signing and checking
 * signatures. Data entries and public key fields are copied into the instance at construction, and
 * getData copies them back out for persisting. signSelf, signWith and check all sign or verify the
 * same signable() text. The _signatures list keeps the self-signature at index 0; signSelf and
 * signWith insert it there, and isSelfSigned and check rely on that position. setDataValue drops
 * every signature, so counter-signers must sign again afterwards.
 */
package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Converter;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.Persist;
import com.sencha.util.StringUtil;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * An identity: a public key with a data map (id, name, email, created, expires and any extra
 * entries) and the signatures over them. The first signature is the self-signature by the
 * certificate's own key; later ones are counter-signatures by other certificates. The private key
 * is held only in memory and saved apart from the certificate.
 */
public class Certificate extends Persist.BasicElement<Certificate> {

    /**
     * Extensions passed to PathUtil.applyDefaultExt by save and the applyDefault helpers.
     */
    private static final String CERT_FILE_EXT = ".cert.json";
    private static final String PRIVATE_KEY_FILE_EXT = ".key.json";

    /**
     * Keys of the data map that generate fills and the getters read; other entries can be added
     * through setDataValue.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CREATED = "created";
    private static final String KEY_EXPIRES = "expires";

    /**
     * Key pairs are RSA and signatures SHA-256 with RSA; generate uses 2048 bits unless
     * GenerateData.keyBits is positive.
     */
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final int DEFAULT_KEY_BITS = 2048;

    /**
     * Receives the outcome of each signature in a check. Index 0 is the self-signature.
     */
    public interface Check {
        /**
         * Called with the signer found when the signature does not verify over the current
         * signable text.
         */
        void invalid(int index, Signature sig, Certificate signer);

        /**
         * Called before any signature is reported when the first signature is not this
         * certificate's own, including when there are none.
         */
        void notSigned();

        /**
         * Called when no signer is known for the signature, so it could not be checked.
         */
        void skipped(int index, Signature sig);

        void valid(int index, Signature sig, Certificate signer);
    }

    /**
     * A collection of certificates looked up by id or name.
     */
    public interface Store {
        /**
         * Kinds of entries a cleanup removes; ALL selects every kind.
         */
        enum Cleanup {
            EXPIRED;

            public static final EnumSet<Cleanup> ALL = EnumSet.allOf(Cleanup.class);
        }

        interface Each {
            void onCert(Certificate cert);
        }

        Collection<Certificate> cleanup(EnumSet<Cleanup> kinds);

        Collection<Certificate> cleanup(Cleanup... kinds);

        Collection<Certificate> cleanup();

        void each(Each each);

        Certificate getById(String id);

        Collection<Certificate> getByName(String name);

        Collection<Certificate> getCertificates();

        Certificate put(Certificate cert);

        int remove(Certificate... certs);

        Certificate removeById(String id);

        Collection<Certificate> removeByName(String name);
    }

    /**
     * The inputs of generate. A zero keyBits means the default size.
     */
    public static class GenerateData {
        public String name;
        public String email;
        public Date expires;
        public int keyBits;

        /**
         * Sets expires to now plus the given years on the default calendar, e.g. 2 gives a date
         * two years ahead; a negative count gives a date already past, so isExpired is then true.
         */
        public void setExpiresYears(int years) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, years);
            expires = cal.getTime();
        }
    }

    /**
     * The persisted form. It never holds the private key.
     */
    public static class Data extends Persist.DataObject<Certificate> {
        public Map<String, Object> data;
        public KeyData publicKey;
        /**
         * Null when the certificate has no signatures, since getData leaves it unset then.
         */
        public Signature.Data[] signatures;

        @Override
        public Certificate spawn() {
            return new Certificate(this);
        }

        /**
         * The signed form: the data entries in key order and the public key, never the
         * signatures.
         */
        @Override
        public String signable() {
            // The TreeMap orders keys, so the signed text does not depend on the order entries
            // were added or loaded in.
            Map<String, Object> sorted = new TreeMap<>();
            if (data != null) {
                for (Map.Entry<String, Object> ent : data.entrySet()) {
                    // Values are stringified, so e.g. the number 5 and the string "5" produce the
                    // same signed text.
                    sorted.put(ent.getKey(), String.valueOf(ent.getValue()));
                }
            }
            // The LinkedHashMap puts "data" before "publicKey" so the text is identical each time;
            // leaving signatures out lets counter-signatures be added without voiding the others.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data", sorted);
            map.put("publicKey", publicKey);
            return JsonUtil.toJson(map, false);
        }
    }

    /**
     * Copies entries and public key fields into this instance's own map and KeyData, so later
     * changes to the Data's map or key fields do not reach the certificate; a null or incomplete
     * Data raises ExArg, and no private key is set here.
     */
    public Certificate(Data data) {
        if (data == null || data.data == null || data.publicKey == null) {
            new ExArg("Invalid certificate data").raise();
        }
        _data.putAll(data.data);
        _publicKeyData = new KeyData();
        _publicKeyData.algorithm = data.publicKey.algorithm;
        _publicKeyData.key = data.publicKey.key;
        // Signatures keep their stored order, so a self-signature saved first stays at index 0.
        if (data.signatures != null) {
            for (Signature.Data sig : data.signatures) {
                _signatures.add(new Signature(sig));
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // Static

    public static File applyDefaultCertFileExt(File file) {
        return PathUtil.applyDefaultExt(file, CERT_FILE_EXT);
    }

    public static File applyDefaultPrivateKeyExt(File file) {
        return PathUtil.applyDefaultExt(file, PRIVATE_KEY_FILE_EXT);
    }

    /**
     * Makes a new key pair and certificate, self-signed.
     */
    public static Certificate generate(GenerateData genData) {
        // Only the name is required; email and expires are left out of the data map when null.
        if (StringUtil.isNullOrEmpty(genData.name)) {
            new ExArg("A certificate needs a name").raise();
        }
        KeyPair pair;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            // A keyBits of zero or below falls back to 2048; a size the RSA generator rejects
            // surfaces as ExArg.
            gen.initialize(genData.keyBits > 0 ? genData.keyBits : DEFAULT_KEY_BITS);
            pair = gen.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "Algorithm {0} not found", KEY_ALGORITHM).raise();
        } catch (IllegalArgumentException ex) {
            throw new ExArg(ex, "Invalid key size {0}", genData.keyBits).raise();
        }

        Data data = new Data();
        data.data = new LinkedHashMap<>();
        // A random UUID keeps generated identities distinct even when names repeat; the id is how
        // signatures name their signer.
        data.data.put(KEY_ID, UUID.randomUUID().toString());
        data.data.put(KEY_NAME, genData.name);
        if (genData.email != null) {
            data.data.put(KEY_EMAIL, genData.email);
        }
        // Dates are stored as text through Converter and turned back into a Date by getExpires.
        data.data.put(KEY_CREATED, Converter.convert(new Date(), String.class));
        if (genData.expires != null) {
            data.data.put(KEY_EXPIRES, Converter.convert(genData.expires, String.class));
        }
        data.publicKey = new KeyData(pair.getPublic());

        Certificate cert = new Certificate(data);
        // The private key must be set before signSelf, which does nothing without one.
        cert._privateKey = pair.getPrivate();
        cert.signSelf();
        return cert;
    }

    public static Certificate load(File file) {
        // A missing file raises ExNotFound and content that loads as null raises ExArg; the
        // private key is not read here.
        if (!file.isFile()) {
            new ExNotFound("Certificate file not found: {0}", file).raise();
        }
        Data data = JsonUtil.loadJson(file, Data.class);
        if (data == null) {
            new ExArg("Invalid certificate file {0}", file).raise();
        }
        return new Certificate(data);
    }

    /**
     * Loads the certificate first, so loadPrivateKey can check the key against its public key.
     */
    public static Certificate load(File certFile, File keyFile, String password) {
        Certificate cert = load(certFile);
        cert.loadPrivateKey(keyFile, password);
        return cert;
    }

    //-------------------------------------------------------------------------------------
    // Identity and data

    @Override
    public Data getData() {
        // Builds a fresh Data on each call from copies of the map and key fields; signatures stays
        // null when there are none.
        Data data = new Data();
        data.data = new LinkedHashMap<>(_data);
        data.publicKey = new KeyData();
        data.publicKey.algorithm = _publicKeyData.algorithm;
        data.publicKey.key = _publicKeyData.key;
        if (!_signatures.isEmpty()) {
            data.signatures = new Signature.Data[_signatures.size()];
            int i = 0;
            for (Signature sig : _signatures) {
                data.signatures[i++] = sig.getData();
            }
        }
        return data;
    }

    public String getId() {
        return (String) _data.get(KEY_ID);
    }

    public String getName() {
        return (String) _data.get(KEY_NAME);
    }

    public Date getExpires() {
        // No expires entry means the certificate never expires, so isExpired is then false.
        Object text = _data.get(KEY_EXPIRES);
        return (text == null) ? null : Converter.convert(text.toString(), Date.class);
    }

    public boolean isExpired() {
        Date expires = getExpires();
        return expires != null && expires.before(new Date());
    }

    public String getDataValue(String key) {
        Object value = _data.get(key);
        // Non-string values come back through toString.
        return (value == null) ? null : value.toString();
    }

    /**
     * Changing the data voids the signatures over it; the self-signature is made again when the
     * private key is at hand.
     */
    public void setDataValue(String key, String value) {
        _data.put(key, value);
        // Other signers must sign again with signWith; without a private key the certificate stays
        // unsigned and check reports notSigned.
        _signatures.clear();
        signSelf();
    }

    public PrivateKey getPrivateKey() {
        return _privateKey;
    }

    public PublicKey getPublicKey() {
        // Decoded from _publicKeyData once and cached; that key data is final, so the cached key
        // matches it.
        if (_publicKey == null) {
            _publicKey = _publicKeyData.getPublicKey();
        }
        return _publicKey;
    }

    public boolean isSameIdentity(Certificate other) {
        // Matches on id and encoded public key only, not name or signatures, so two copies with
        // different counter-signatures count as the same identity.
        return other != null
            && Objects.equals(getId(), other.getId())
            && Objects.equals(_publicKeyData.key, other._publicKeyData.key);
    }

    //-------------------------------------------------------------------------------------
    // Keys

    public void loadPrivateKey(File file, String password) {
        if (!file.isFile()) {
            new ExNotFound("Private key file not found: {0}", file).raise();
        }
        PrivateKeyData keyData = JsonUtil.loadJson(file, PrivateKeyData.class);
        PrivateKey key;
        try {
            // Any runtime failure while decoding the key, such as one caused by a wrong password,
            // becomes ExDenied.
            key = keyData.getPrivateKey(password);
        } catch (RuntimeException ex) {
            throw new ExDenied(ex, "Cannot read private key {0} (wrong password?)", file).raise();
        }
        // the key must belong to this certificate
        Signature probe = new Signature();
        // Signs the certificate id with the loaded key and verifies it under the public key; a key
        // from another pair raises ExDenied and leaves _privateKey unchanged.
        probe.setAlgorithm(SIGNATURE_ALGORITHM);
        probe.sign(key).finish(getId());
        if (!probe.verify(getPublicKey()).finish(getId())) {
            new ExDenied("Private key {0} does not match certificate {1} (wrong password?)", file, getName()).raise();
        }
        _privateKey = key;
    }

    public void savePrivateKey(File file, String password) {
        // Raises ExState when the certificate was loaded without its key.
        if (_privateKey == null) {
            new ExState("Certificate {0} has no private key", getName()).raise();
        }
        JsonUtil.saveJson(new PrivateKeyData(_privateKey, password), file);
    }

    /**
     * Saves the certificate and its private key, giving either file the default extension when
     * it has none.
     */
    public void save(File certFile, File keyFile, String password) {
        certFile = applyDefaultCertFileExt(certFile);
        keyFile = applyDefaultPrivateKeyExt(keyFile);
        _logger.info("Saving certificate {}", certFile);
        // The certificate file is written before the key file, so a missing private key raises
        // ExState after the certificate is already saved.
        save(certFile);
        _logger.info("Saving private key {}", keyFile);
        savePrivateKey(keyFile, password);
    }

    //-------------------------------------------------------------------------------------
    // Signatures

    /**
     * Starts a signature by this certificate's private key.
     */
    public Signature.Signer sign() {
        // Only a certificate holding its private key can sign; one loaded without a key raises
        // ExState here.
        if (_privateKey == null) {
            new ExState("Certificate {0} has no private key", getName()).raise();
        }
        Signature sig = new Signature();
        sig.setAlgorithm(SIGNATURE_ALGORITHM);
        // The signer's name and id go into the signature; check uses the id to find the signer in
        // a store, and verify compares both.
        sig.setName(getName());
        sig.setId(getId());
        return sig.sign(_privateKey);
    }

    /**
     * Starts checking a signature against this certificate's public key; a signature that names
     * another id or name fails.
     */
    public Signature.Verifier verify(Signature sig) {
        // A mismatch is recorded on the verifier through invalidId or invalidName instead of
        // throwing, so callers still finish it with the signed text.
        Signature.Verifier verifier = sig.verify(getPublicKey());
        if (!Objects.equals(getId(), sig.getId())) {
            verifier.invalidId();
        }
        if (!Objects.equals(getName(), sig.getName())) {
            verifier.invalidName();
        }
        return verifier;
    }

    /**
     * Adds the self-signature, unless there is no private key or it is there already.
     */
    public void signSelf() {
        // isSelfSigned looks at index 0, so repeated calls are no-ops; generate calls this once,
        // and setDataValue calls it again after clearing.
        if (_privateKey == null || isSelfSigned()) {
            return;
        }
        // Inserted at index 0 so the self-signature comes ahead of every counter-signature.
        _signatures.add(0, sign().finish(signable()));
    }

    /**
     * Counter-signs this certificate with another one (its private key), replacing an earlier
     * signature by the same certificate.
     */
    public void signWith(Certificate signer) {
        if (signer.getPrivateKey() == null) {
            new ExArg("Certificate {0} has no private key to sign with", signer.getName()).raise();
        }
        // Made over this certificate's signable text with the signer's key, and carries the
        // signer's id.
        Signature sig = signer.sign().finish(signable());
        // Dropping an earlier signature with the same signer id keeps one signature per signer.
        removeSignatureById(sig.getId());
        // A certificate signing itself this way replaces its self-signature at index 0; any other
        // signer is appended, e.g. [self, B] signed by C becomes [self, B, C].
        if (Objects.equals(sig.getId(), getId())) {
            _signatures.add(0, sig);
        } else {
            _signatures.add(sig);
        }
    }

    /**
     * Copies the signatures of another copy of this certificate that this one lacks.
     */
    public void mergeSignatures(Certificate other) {
        if (!isSameIdentity(other)) {
            new ExArg("Certificate {0} is not the same identity as {1}", other.getName(), getName()).raise();
        }
        // Signatures match by signer id only, so one already present here is kept even if the
        // other copy's differs; new ones are appended in the other's order.
        for (Signature sig : other._signatures) {
            if (findSignatureById(sig.getId()) == null) {
                _signatures.add(sig);
            }
        }
    }

    /**
     * Checks each signature: index 0 must be the valid self-signature, the others are checked
     * against their signers found in the store (skipped when the store is null or lacks them).
     */
    public void check(Store store, Check check) {
        // notSigned does not stop the loop; every signature is still reported.
        if (!isSelfSigned()) {
            check.notSigned();
        }
        String signable = signable();
        int index = 0;
        for (Signature sig : _signatures) {
            Certificate signer;
            // Only a first signature carrying this certificate's id is verified against this
            // certificate; all others, including a first one by another signer, are looked up in
            // the store.
            if (index == 0 && Objects.equals(sig.getId(), getId())) {
                signer = this;
            } else {
                // E.g. with signatures [self, B] and a null store, index 0 is checked against this
                // certificate and index 1 is reported as skipped.
                signer = (store == null) ? null : store.getById(sig.getId());
            }
            if (signer == null) {
                check.skipped(index, sig);
            } else if (signer.verify(sig).finish(signable)) {
                check.valid(index, sig, signer);
            } else {
                check.invalid(index, sig, signer);
            }
            ++index;
        }
    }

    private boolean isSelfSigned() {
        return !_signatures.isEmpty() && Objects.equals(_signatures.get(0).getId(), getId());
    }

    /**
     * Returns the first signature with that signer id, or null; Objects.equals makes a null id
     * match a signature that has none.
     */
    private Signature findSignatureById(String id) {
        for (Signature sig : _signatures) {
            if (Objects.equals(sig.getId(), id)) {
                return sig;
            }
        }
        return null;
    }

    /**
     * Removes only that first match.
     */
    private void removeSignatureById(String id) {
        Signature sig = findSignatureById(id);
        if (sig != null) {
            _signatures.remove(sig);
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Insertion order is kept for saving; the signed text sorts the keys anyway.
     */
    private final Map<String, Object> _data = new LinkedHashMap<>();
    /**
     * Index 0 holds the self-signature when there is one; the rest are counter-signatures, one per
     * signer when added through signWith.
     */
    private final List<Signature> _signatures = new ArrayList<>();
    private final KeyData _publicKeyData;
    /**
     * Decoded lazily from _publicKeyData by getPublicKey.
     */
    private PublicKey _publicKey;
    /**
     * Set only by generate and loadPrivateKey; getData never includes it.
     */
    private PrivateKey _privateKey;
}
