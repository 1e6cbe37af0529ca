/*
 * Holds a persistable signature record (algorithm, nonce, id, name, creation time and Base64
 * signature) and creates it or checks it through the inner Signer and Verifier, which wrap
 * java.security.Signature. sign(key) starts a Signer that sets a fresh random nonce and the
 * current time, feeds both into the signature, takes message data and stores the Base64 result on
 * the enclosing record in finish(). verify(key) starts a Verifier that replays the stored nonce
 * and creation text in the same order, takes the same message data and reports the outcome in
 * finish(). Both read the algorithm from the enclosing record when they are built, so it must be
 * set first.
 */
package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.util.Converter;
import com.sencha.util.Persist;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;

public final class Signature extends Persist.BasicElement<Signature> {

    private String _algorithm;
    private String _nonce;
    private String _id;
    private String _name;
    private String _signature;
    /**
     * Signer and Verifier both hash getCreatedText(), so a record saved and reloaded through Data
     * verifies only if the text form converts back to a Date that prints the same text.
     */
    private Date _created;

    public Signature(Data data) {
        this._name = data.name;
        this._id = data.uuid;
        this._algorithm = data.algorithm;
        this._nonce = data.nonce;
        this._signature = data.signature;
        setCreatedText(data.created);
    }

    public Signature() {
    }

    /**
     * Copies every field into its string form; Signature(Data) reverses this, and the creation
     * time goes through Converter in both directions.
     */
    @Override
    public Data getData() {
        Data data = new Data();
        data.name = getName();
        data.created = getCreatedText();
        data.algorithm = getAlgorithm();
        data.nonce = getNonce();
        data.signature = getSignature();
        data.uuid = getId();

        return data;
    }

    public String getAlgorithm() {
        return this._algorithm;
    }

    public void setAlgorithm(String alg) {
        this._algorithm = alg;
    }

    public Date getCreated() {
        return this._created;
    }

    public String getCreatedText() {
        return Converter.convert(this._created, String.class);
    }

    public void setCreatedText(String text) {
        this._created = Converter.convert(text, Date.class);
    }

    public void setCreated(Date d) {
        this._created = d;
    }

    public String getId() {
        return this._id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getNonce() {
        return this._nonce;
    }

    public void setNonce(String nonce) {
        this._nonce = nonce;
    }

    /**
     * The Verifier hashes these decoded bytes, so the stored nonce text must be the Base64 that
     * setNonceBytes wrote.
     */
    public byte[] getNonceBytes() {
        return StringUtil.fromBase64(getNonce());
    }

    public void setNonceBytes(byte[] nonce) {
        setNonce(StringUtil.toBase64(nonce));
    }

    public String getSignature() {
        return this._signature;
    }

    public void setSignature(String sig) {
        this._signature = sig;
    }

    /**
     * Shared base of Signer and Verifier. It is an inner class, so each instance belongs to one
     * Signature and to the algorithm that record had when the instance was created. Every update
     * overload ends in updateBytes(byte[], int, int), which turns the checked SignatureException
     * into ExState.
     */
    public abstract class SignerVerifier {
        protected final java.security.Signature _sig;

        protected void updateBytes(byte[] message, int offset, int length) {
            try {
                this._sig.update(message, offset, length);
            } catch (SignatureException ex) {
                throw new ExState(ex, "Failed to sign data", new Object[0]).raise();
            }
        }

        protected void updateBytes(byte[] message, int length) {
            updateBytes(message, 0, length);
        }

        protected void updateBytes(byte[] message) {
            updateBytes(message, message.length);
        }

        /**
         * Strings are hashed as their UTF-8 bytes, so signer and verifier get the same bytes
         * whatever the platform charset is.
         */
        protected void updateString(String message) {
            try {
                updateBytes(message.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new ExState(ex, "UTF8 is unsupported", new Object[0]).raise();
            }
        }

        protected SignerVerifier() {
            try {
                // An unknown algorithm name raises ExNotFound here, before any key is involved.
                this._sig = java.security.Signature.getInstance(Signature.this.getAlgorithm());
            } catch (NoSuchAlgorithmException ex) {
                throw new ExNotFound(ex, "Algorithm {0} not found", new Object[]{Signature.this._algorithm}).raise();
            }
        }
    }

    public final class Signer extends Signature.SignerVerifier {
        /**
         * Signs everything fed so far (nonce, creation text, then message data), stores it
         * Base64-encoded on the enclosing record and returns that record.
         * java.security.Signature.sign resets the engine, so a second finish signs only data added
         * after the first one.
         */
        public Signature finish() {
            try {
                byte[] signature = this._sig.sign();

                Signature.this.setSignature(StringUtil.toBase64(signature));
            } catch (SignatureException ex) {
                throw new ExState(ex, "Failed to finish signature", new Object[0]).raise();
            }

            return Signature.this;
        }

        public Signature finish(byte[] message) {
            update(message);
            return finish();
        }

        public Signature finish(String message) {
            update(message);
            return finish();
        }

        public Signer update(byte[] message, int offset, int length) {
            updateBytes(message, offset, length);
            return this;
        }

        public Signer update(byte[] message, int length) {
            updateBytes(message, length);
            return this;
        }

        public Signer update(byte[] message) {
            updateBytes(message);
            return this;
        }

        public Signer update(String message) {
            updateString(message);
            return this;
        }

        /**
         * Opens the file, feeds it through update(InputStream) and closes it in finally even when
         * reading fails.
         */
        public Signer update(File message) {
            FileInputStream stream = StreamUtil.openFileInput(message);
            try {
                update(stream);
            } finally {
                StreamUtil.close(stream);
            }
            return this;
        }

        /**
         * Reads chunks into a shared buffer until read returns -1 and skips zero-length reads. The
         * buffer is released in finally, and any failure, including a signing error, is wrapped as
         * ExFile. The caller keeps ownership of the stream and closes it, as update(File) does.
         */
        public Signer update(InputStream input) {
            byte[] buff = StreamUtil.getBuffer();
            try {
                int got;
                while ((got = input.read(buff)) > -1) {
                    if (got <= 0) {
                        continue;
                    }

                    update(buff, got);
                }
            } catch (Exception ex) {
                throw new ExFile(ex).raise();
            } finally {
                StreamUtil.releaseBuffer(buff);
            }

            return this;
        }

        public Signature getSignature() {
            return Signature.this;
        }

        /**
         * Building a Signer overwrites the record's nonce and creation time right away, even if
         * finish is never called.
         */
        private Signer(PrivateKey privateKey) {
            super();

            byte[] nonce = new byte[8];
            try {
                (new SecureRandom()).nextBytes(nonce);
                Signature.this.setNonceBytes(nonce);
                Signature.this.setCreated(new Date());
                // initSign has to come before the first update, which is why the nonce and time
                // are fed after this block and not inside it.
                this._sig.initSign(privateKey);
            } catch (InvalidKeyException ex) {
                throw new ExArg(ex, "Invalid key", new Object[0]).raise();
            }

            // nonce and creation time are part of the signed content
            update(nonce);
            update(Signature.this.getCreatedText());
        }
    }

    /**
     * Each call starts a fresh Signer, so every signing gets a new nonce and timestamp.
     */
    public Signer sign(PrivateKey key) {
        return new Signer(key);
    }

    /**
     * Callbacks from Verifier.finish: one for each failed check, in the order invalidId,
     * invalidName, invalidMessage, then exactly one of valid or invalid.
     */
    public interface Validation {
        public abstract void invalid();

        public abstract void invalidName();

        public abstract void invalidId();

        public abstract void invalidMessage();

        public abstract void valid();
    }

    /**
     * Empty implementation, so callers can override only the callbacks they need.
     */
    public static class DefaultValidation implements Signature.Validation {
        public void invalid() {
        }

        public void invalidName() {
        }

        public void invalidId() {
        }

        public void invalidMessage() {
        }

        public void valid() {
        }
    }

    public final class Verifier extends Signature.SignerVerifier {
        /**
         * Set only through invalidId() and invalidName(), which callers use to record id or name
         * mismatches they checked themselves; finish counts them as failures even when the
         * cryptographic check passes.
         */
        private boolean _invalidId;
        private boolean _invalidName;

        /**
         * The cryptographic verify runs before any callback, so a SignatureException ends the call
         * with no callbacks fired. Example: a correct message after invalidName() was called fires
         * invalidName, then invalid, and returns false.
         */
        public boolean finish(Signature.Validation val) {
            byte[] signature = StringUtil.fromBase64(Signature.this
                    .getSignature());
            boolean valid = true;

            boolean validMessage;
            try {
                validMessage = this._sig.verify(signature);
            } catch (SignatureException ex) {
                throw new ExState(ex, "Failed to finish signature", new Object[0]).raise();
            }

            if (this._invalidId) {
                if (val != null) {
                    val.invalidId();
                }
                valid = false;
            }

            if (this._invalidName) {
                if (val != null) {
                    val.invalidName();
                }
                valid = false;
            }

            if (!validMessage) {
                if (val != null) {
                    val.invalidMessage();
                }
                valid = false;
            }

            if (val != null) {
                if (valid) {
                    val.valid();
                } else {
                    val.invalid();
                }
            }
            return valid;
        }

        /**
         * Same check with no callbacks; only the returned boolean reports the result.
         */
        public boolean finish() {
            return finish((Signature.Validation) null);
        }

        public boolean finish(byte[] message) {
            return finish(message, null);
        }

        public boolean finish(byte[] message, Signature.Validation val) {
            updateBytes(message);
            return finish(val);
        }

        public boolean finish(String message) {
            return finish(message, null);
        }

        public boolean finish(String message, Signature.Validation val) {
            updateString(message);
            return finish(val);
        }

        public Verifier update(byte[] message, int offset, int length) {
            updateBytes(message, offset, length);
            return this;
        }

        public Verifier update(byte[] message, int length) {
            updateBytes(message, length);
            return this;
        }

        public Verifier update(byte[] message) {
            updateBytes(message);
            return this;
        }

        public Verifier update(String message) {
            updateString(message);
            return this;
        }

        public void invalidId() {
            this._invalidId = true;
        }

        public void invalidName() {
            this._invalidName = true;
        }

        /**
         * Replays the stored nonce bytes and creation text in the order the Signer fed them, so
         * the caller then supplies only the message data.
         */
        private Verifier(PublicKey publicKey) {
            super();

            try {
                this._sig.initVerify(publicKey);
            } catch (InvalidKeyException ex) {
                throw new ExArg(ex, "Invalid key", new Object[0]).raise();
            }

            byte[] nonce = Signature.this.getNonceBytes();

            update(nonce);
            update(Signature.this.getCreatedText());
        }
    }

    public Verifier verify(PublicKey key) {
        return new Verifier(key);
    }

    /**
     * Flat form of the record with only string fields, used for persistence; spawn rebuilds a
     * Signature from it.
     */
    public static class Data
            extends Persist.DataObject<Signature> {
        public String algorithm;
        public String name;
        public String nonce;
        public String signature;
        public String created;
        public String uuid;

        public Signature spawn() {
            return new Signature(this);
        }
    }

    public static enum Cipher {
        RSA;
    }
}
