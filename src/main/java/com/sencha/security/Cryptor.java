/*
 * Encrypts and decrypts bytes or strings with a symmetric cipher whose key is derived from a
 * password by PBKDF2, using a fixed salt and iteration count. It can also wrap the cipher settings
 * and password with a public key, so the holder of the matching private key can rebuild the same
 * Cryptor. The constructor derives the key once and probes the cipher for its IV length. encrypt
 * prefixes each output with a fresh IV of that length, and decrypt reads it back from the front of
 * the data. The enums turn algorithm, mode and padding choices into a JCE transformation string
 * such as "AES/CBC/PKCS5Padding".
 */
package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.util.Converter;
import com.sencha.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {
    /**
     * Both constants map to the JCE name "AES" and differ only in the derived key length in bits,
     * 128 or 256.
     */
    public enum Algorithm {
        AES {
            public boolean isStream() {
                return false;
            }

            public int getKeyLength() {
                return 128;
            }

            public String getName() {
                return "AES";
            }
        },

        AES256 {
            public boolean isStream() {
                return false;
            }

            public int getKeyLength() {
                return 256;
            }

            public String getName() {
                return "AES";
            }
        };

        public Cryptor.Padding getDefaultPadding(Cryptor.Mode mode) {
            // Stream-like algorithms or modes take no padding and the others take PKCS5: AES with
            // OFB gives None, AES with CBC gives PKCS5.
            return (isStream() || mode.isStream()) ? Padding.None : Padding.PKCS5;
        }

        public abstract boolean isStream();

        public abstract int getKeyLength();

        public abstract String getName();

        public String format(Cryptor.Mode mode, Cryptor.Padding padding) {
            String result = getName() + "/" + mode.getName() + "/" + padding.getName();
            return result;
        }

        public static Cryptor.Algorithm fromName(String name) {
            if (Algorithm.AES.getName().equalsIgnoreCase(name)) {
                return Algorithm.AES;
            }

            if (Algorithm.AES256.getName().equalsIgnoreCase(name)) {
                return Algorithm.AES256;
            }

            return null;
        }
    }

    public enum Mode {
        CBC {
            public String getName() {
                return "CBC";
            }

            public boolean isStream() {
                return false;
            }
        },
        ECB {
            public String getName() {
                return "ECB";
            }

            public boolean isStream() {
                return false;
            }
        },
        OFB {
            public String getName() {
                return "OFB";
            }

            public boolean isStream() {
                return true;
            }
        };

        public abstract boolean isStream();

        public abstract String getName();

        public static Cryptor.Mode fromName(String name) {
            if (Mode.CBC.getName().equalsIgnoreCase(name)) {
                return Mode.CBC;
            } else if (Mode.ECB.getName().equalsIgnoreCase(name)) {
                return Mode.ECB;
            } else if (Mode.OFB.getName().equalsIgnoreCase(name)) {
                return Mode.OFB;
            }

            return null;
        }
    }

    public enum Padding {
        None {
            public String getName() {
                return "NoPadding";
            }
        },

        PKCS1 {
            public String getName() {
                return "PKCS1Padding";
            }
        },

        PKCS5 {
            public String getName() {
                return "PKCS5Padding";
            }
        };

        public abstract String getName();

        public static Cryptor.Padding fromName(String name) {
            if (Padding.None.getName().equalsIgnoreCase(name)) {
                return Padding.None;
            }

            if (Padding.PKCS1.getName().equalsIgnoreCase(name)) {
                return Padding.PKCS1;
            }

            if (Padding.PKCS5.getName().equalsIgnoreCase(name)) {
                return Padding.PKCS5;
            }

            return null;
        }
    }

    /**
     * Fills in defaults for null arguments in this order: AES, then OFB, then the algorithm's
     * default padding for that mode. So create(password) gives AES/OFB/NoPadding with a 128-bit
     * key.
     */
    public static Cryptor create(String password, Cryptor.Algorithm algorithm, Cryptor.Mode mode, Cryptor.Padding padding) {
        algorithm = algorithm == null ? Cryptor.Algorithm.AES : algorithm;
        mode = mode == null ? Cryptor.Mode.OFB : mode;
        padding = padding == null ? algorithm.getDefaultPadding(mode) : padding;
        return new Cryptor(password, algorithm, mode, padding);
    }

    public static Cryptor create(String password, Cryptor.Algorithm algorithm, Cryptor.Mode mode) {
        return create(password, algorithm, mode, null);
    }

    public static Cryptor create(String password, Cryptor.Algorithm algorithm) {
        return create(password, algorithm, null);
    }

    public static Cryptor create(String password) {
        return create(password, null);
    }

    /**
     * Reverses wrap. It decrypts the Base64 text with the private key and splits at the first
     * colon into the "algorithm/mode/padding" part and the password, then splits the first part on
     * "/". The password may itself contain colons, because only the first one separates. Converter
     * turns each part into its enum.
     */
    public static Cryptor unwrap(PrivateKey privateKey, String wrappedKey) {
        byte[] cipherBytes = StringUtil.fromBase64(wrappedKey);
        byte[] clearBytes = doSecretMessage(privateKey, Cipher.DECRYPT_MODE, cipherBytes);
        String secret = StringUtil.fromBytes(clearBytes);
        int colon = secret.indexOf(':');
        String fullAlg = secret.substring(0, colon);
        String[] algParts = fullAlg.split("/");
        String password = secret.substring(colon + 1);
        Algorithm alg = Converter.convert(algParts[0], Algorithm.class);
        Mode mod = Converter.convert(algParts[1], Mode.class);
        Padding pad = Converter.convert(algParts[2], Padding.class);
        return create(password, alg, mod, pad);
    }

    public static Cryptor unwrap(Certificate cert, String wrappedKey) {
        return unwrap(cert.getPrivateKey(), wrappedKey);
    }

    public byte[] decrypt(byte[] data) {
        String fullAlg = this._algorithm.format(this._mode, this._padding);

        try {
            byte[] ivBytes = new byte[_iv.length];
            // The first _iv.length bytes of data are the IV written by encrypt; data shorter than
            // that makes arraycopy throw.
            System.arraycopy(data, 0, ivBytes, 0, _iv.length);
            Cipher decryptor = Cipher.getInstance(fullAlg);
            // The key is derived again from the password with the same salt, iteration count and
            // length as in the constructor, giving the same key bytes.
            KeySpec spec = new PBEKeySpec(_password.toCharArray(), SALT, ITERATION_COUNT, this._algorithm.getKeyLength());
            SecretKey tmp = _keyFactory.generateSecret(spec);
            SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), this._algorithm.getName());
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // An IV length of zero means the mode takes no IV, as with ECB, so none is passed.
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, _iv.length == 0 ? null : iv);
            // Skipping _iv.length bytes deciphers only the text after the IV prefix.
            return doCipher(decryptor, data, _iv.length);
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "Algorithm {0} is not supported", fullAlg).raise();
        } catch (NoSuchPaddingException ex) {
            throw new ExNotFound(ex, "Padding {0} is not supported", this._padding.getName()).raise();
        } catch (InvalidKeyException ex) {
            throw new ExArg(ex, "Invalid key").raise();
        } catch (InvalidKeySpecException ex) {
            throw new ExArg(ex, "Invalid key spec parameter").raise();
        } catch (InvalidAlgorithmParameterException ex) {
            throw new ExArg(ex, "Invalid algorithm parameter").raise();
        }
    }

    public String decrypt(String data) {
        byte[] bytes = StringUtil.fromBase64(data);
        byte[] dec = decrypt(bytes);

        try {
            return new String(dec, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new ExNotFound(ex, "UTF8 is not supported").raise();
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] iv = this._iv;
        if (iv.length > 0) {
            try {
                // Re-initialising with only the key makes the provider pick a new IV for each
                // call, which is read back and written in front of the cipher text. For modes
                // without an IV, the empty _iv is used and no prefix is written. Example: with
                // AES/OFB, a 16-byte IV is followed by cipher text as long as data, since no
                // padding is added.
                this._encryptor.init(Cipher.ENCRYPT_MODE, this._secretKey);
                iv = this._encryptor.getIV();
            } catch (InvalidKeyException ex) {
                throw new ExArg(ex, "Invalid key").raise();
            }
        }
        byte[] cipherText = doCipher(this._encryptor, data, 0);
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

    public String encrypt(String data) {
        try {
            // The UTF-8 bytes are encrypted and the IV-prefixed result is Base64-encoded, which is
            // the form decrypt(String) expects.
            byte[] bytes = data.getBytes("UTF-8");
            byte[] enc = encrypt(bytes);
            return StringUtil.toBase64(enc);
        } catch (UnsupportedEncodingException ex) {
            throw new ExNotFound(ex, "UTF8 is not supported").raise();
        }
    }

    public String wrap(PublicKey publicKey) {
        // MessageFormat prints the enums by their constant names, giving for example
        // "AES/OFB/None:pass", which unwrap splits back apart. The whole string is encrypted in a
        // single doFinal, so its length is bounded by the public key's size.
        String secret = MessageFormat.format("{0}/{1}/{2}:{3}", this._algorithm, this._mode, this._padding, this._password);
        byte[] clearBytes = StringUtil.getBytes(secret);
        byte[] cipherBytes = doSecretMessage(publicKey, Cipher.ENCRYPT_MODE, clearBytes);
        return StringUtil.toBase64(cipherBytes);
    }

    public String wrap(Certificate cert) {
        return wrap(cert.getPublicKey());
    }

    private Cryptor(String password, Algorithm algorithm, Mode mode, Padding padding) {
        this._algorithm = algorithm;
        this._mode = mode;
        this._padding = padding;
        this._password = password;

        try {
            this._keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "SecretKeyFactory(PBKDF2WithHmacSHA1) not supported");
        }

        SecretKey secretKey;
        try {
            // The key length in PBEKeySpec is in bits and comes from the algorithm: 128 for AES,
            // 256 for AES256.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATION_COUNT, algorithm.getKeyLength());
            SecretKey tmp = this._keyFactory.generateSecret(spec);
            // The PBKDF2 output is rewrapped as a key carrying the cipher's algorithm name so that
            // Cipher accepts it.
            secretKey = new SecretKeySpec(tmp.getEncoded(), algorithm.getName());
            this._secretKey = secretKey;
        } catch (InvalidKeySpecException ex) {
            throw new ExArg(ex, "Invalid key spec parameter").raise();
        }

        try {
            String fullAlg = this._algorithm.format(this._mode, this._padding);
            this._encryptor = Cipher.getInstance(fullAlg);
            this._encryptor.init(Cipher.ENCRYPT_MODE, secretKey);
            // Initialising the encryptor here makes the provider create an IV for modes that need
            // one. Only its length matters afterwards, because encrypt draws a new IV on each
            // call. Modes without parameters, such as ECB, give an empty _iv.
            this._iv = this._encryptor.getParameters() == null ? new byte[0] : this._encryptor.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        } catch (InvalidKeyException ex) {
            throw new ExArg(ex, "Invalid key").raise();
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "Algorithm is not supported").raise();
        } catch (NoSuchPaddingException ex) {
            throw new ExNotFound(ex, "Padding {0} is not supported", this._padding.getName()).raise();
        } catch (InvalidParameterSpecException ex) {
            throw new ExArg(ex, "Invalid parameter spec").raise();
        }
    }

    private static byte[] doSecretMessage(Key key, int encryptDecrypt, byte[] bytes) {
        // Public-key messages use ECB with PKCS1 padding on the key's own algorithm, for example
        // "RSA/ECB/PKCS1Padding" for an RSA key, and are processed in one doFinal call.
        Mode mode = Mode.ECB;
        Padding padding = Padding.PKCS1;
        String alg = key.getAlgorithm() + "/" + mode.getName() + "/" + padding.getName();

        try {
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(encryptDecrypt, key);
            return cipher.doFinal(bytes);
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "Algorithm \"{0}\" is not supported", alg).raise();
        } catch (NoSuchPaddingException ex) {
            throw new ExArg(ex, "Padding \"{0}\" is not supported", padding).raise();
        } catch (InvalidKeyException ex) {
            throw new ExArg(ex, "Invalid key").raise();
        } catch (BadPaddingException ex) {
            throw new ExArg(ex, "Bad padding \"{0}\"", padding).raise();
        } catch (IllegalBlockSizeException ex) {
            throw new ExArg(ex, "Illegal block size").raise();
        }
    }

    /**
     * skip is where the cipher input starts: zero when encrypting, the IV length when decrypting.
     */
    private static byte[] doCipher(Cipher cipher, byte[] data, int skip) {
        try {
            return cipher.doFinal(data, skip, data.length - skip);
        } catch (IllegalBlockSizeException ex) {
            throw new ExArg(ex, "Illegal block size").raise();
        } catch (BadPaddingException ex) {
            throw new ExArg(ex, "Invalid padding").raise();
        }
    }

    // PBKDF2 salt: a constant of this project (keys and lockers made elsewhere will not open)
    private static final byte[] SALT = new byte[]{(byte) 0x5e, (byte) 0x3a, (byte) 0x91, (byte) 0xc4, (byte) 0x27, (byte) 0x6b, (byte) 0xd8, (byte) 0x0f};
    /**
     * Like SALT, changing this changes every derived key, so anything encrypted or wrapped before
     * can no longer be decrypted.
     */
    private static final int ITERATION_COUNT = 427;
    private final SecretKeyFactory _keyFactory;
    private final Algorithm _algorithm;
    private final Mode _mode;
    private final Padding _padding;
    private final Cipher _encryptor;
    private final SecretKey _secretKey;
    /**
     * Its length decides the IV prefix of every encrypt output and how many bytes decrypt reads as
     * the IV.
     */
    private final byte[] _iv;
    private final String _password;
}
