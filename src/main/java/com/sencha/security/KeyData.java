/*
 * Holds a public key as its algorithm name plus the Base64 text of its X.509-encoded bytes, in
 * public fields with a no-argument constructor. getPublicKey rebuilds the PublicKey from them with
 * the matching KeyFactory.
 */
package com.sencha.security;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.util.StringUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class KeyData {
    public String algorithm;
    public String key;

    public KeyData(PublicKey publicKey) {
        this(publicKey, new X509EncodedKeySpec(publicKey.getEncoded()).getEncoded());
    }

    public KeyData() {
    }

    public PublicKey getPublicKey() {
        try {
            // algorithm must be a KeyFactory name such as "RSA". Unknown names raise ExNotFound,
            // and bytes that are not a valid X.509 key raise ExParse.
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            byte[] bytes = StringUtil.fromBase64(key);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
            return keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException ex) {
            throw new ExNotFound(ex, "Algorithm {0} not found", algorithm).raise();
        } catch (InvalidKeySpecException ex) {
            throw new ExParse(ex, "Invalid public key").raise();
        }
    }
    protected KeyData(Key source, byte[] encoded) {
        this.algorithm = source.getAlgorithm();
        this.key = StringUtil.toBase64(encoded);
    }
}
