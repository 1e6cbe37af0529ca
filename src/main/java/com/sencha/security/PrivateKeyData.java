/*
 * Keeps a private key as a string in the field inherited from KeyData, optionally encrypted with a
 * password, and rebuilds a PrivateKey from it. The constructor puts a random 8-byte salt in Base64
 * and a "|" in front of the stored key before encrypting it. getPrivateKey decrypts with the same
 * password, drops everything up to the first "|", Base64-decodes the rest and hands it to
 * KeyFactory as a PKCS#8 spec.
 */
package com.sencha.security;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.util.StringUtil;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyData
  extends KeyData
{
  public PrivateKeyData(PrivateKey k, String password) {
    super(k, new PKCS8EncodedKeySpec(k.getEncoded()).getEncoded());
    if (!StringUtil.isNullOrEmpty(password)) {
      SecureRandom rand = new SecureRandom();
      byte[] slt = new byte[8];
      rand.nextBytes(slt);

      // prefix a random salt before encrypting the encoded key
      Cryptor cry = Cryptor.create(password);
      // Eight salt bytes encode to 12 Base64 characters, and the Base64 alphabet has no "|", so on
      // reading the first "|" always ends the salt.
      this.key = StringUtil.toBase64(slt) + "|" + this.key;
      this.key = cry.encrypt(this.key);
    }
  }

  public PrivateKeyData() {
  }

  public PrivateKey getPrivateKey(String password) {
    try {
      String k;
      // A null or empty password means the stored text is read as plain Base64, so the caller must
      // pass a password exactly when one was given at construction.
      if (StringUtil.isNullOrEmpty(password)) {
        k = this.key;
      } else {
        Cryptor cry = Cryptor.create(password);
        k = cry.decrypt(this.key);
        // drop the salt prefix
        int sep = k.indexOf("|");
        // If no "|" is found, indexOf returns -1 and substring(0) keeps the whole decrypted text.
        k = k.substring(sep + 1);
      }
      byte[] bytes = StringUtil.fromBase64(k);
      return KeyFactory.getInstance(this.algorithm)
        .generatePrivate(new PKCS8EncodedKeySpec(bytes));
    } catch (NoSuchAlgorithmException ex) {
      throw new ExNotFound(ex, "Algorithm {0} not found", this.algorithm).raise();
    }
    catch (InvalidKeySpecException ex) {
      throw new ExParse(ex, "Invalid private key", new Object[0]).raise();
    }
  }
  private static final String SALT_SEP = "|";
}
