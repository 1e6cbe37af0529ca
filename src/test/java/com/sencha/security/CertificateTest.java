/*
 * Generates small self-signed certificates and runs Certificate.check, which reports each
 * signature to a Check callback. The check helper turns those callbacks into strings, so the tests
 * can compare ordered lists. The tests cover save and load with the private key in its own file, a
 * countersignature checked against memory and file stores, tampering, and removal of expired
 * certificates.
 */
package com.sencha.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** A new self-signed certificate (small key, one year) for tests. */
    public static Certificate make(String name) {
        // The certificate uses a 1024-bit key, an email derived from the name, and an expiry one
        // year ahead.
        Certificate.GenerateData gen = new Certificate.GenerateData();
        gen.name = name;
        gen.email = name + "@localhost";
        gen.keyBits = 1024;
        gen.setExpiresYears(1);
        return Certificate.generate(gen);
    }

    /** Records the outcome of each signature as "valid:0", "invalid:1", "skipped:1", "notSigned". */
    private static List<String> check(Certificate cert, Certificate.Store store) {
        // Entries are listed in callback order. In every test here, index 0 is the certificate's
        // own signature.
        final List<String> out = new ArrayList<>();
        cert.check(store, new Certificate.Check() {
            public void invalid(int index, Signature sig, Certificate signer) { out.add("invalid:" + index); }
            public void notSigned() { out.add("notSigned"); }
            public void skipped(int index, Signature sig) { out.add("skipped:" + index); }
            public void valid(int index, Signature sig, Certificate signer) { out.add("valid:" + index); }
        });
        return out;
    }

    @Test
    public void generatedIsSelfSignedAndSurvivesSaveAndLoad() throws Exception {
        Certificate alice = make("alice");
        File base = new File(_tmp.getRoot(), "alice");
        // The same base file is passed for both the certificate and the key. The default
        // extensions then split them into two files, with the key protected by the password.
        alice.save(base, base, "secret");

        File certFile = Certificate.applyDefaultCertFileExt(base);
        File keyFile = Certificate.applyDefaultPrivateKeyExt(base);
        assertTrue(certFile.getName().equals("alice.cert.json") && certFile.isFile());
        // The private key file's content does not appear anywhere inside the certificate file.
        assertFalse(FileUtil.readFile(certFile).contains(FileUtil.readFile(keyFile)));

        Certificate loaded = Certificate.load(certFile, keyFile, "secret");
        assertEquals(alice.getId(), loaded.getId());
        // With a null store, only the self-signature can be checked.
        assertEquals(List.of("valid:0"), check(loaded, null));
        // the loaded key signs what the public key verifies
        Signature sig = loaded.sign().finish("hello");
        assertTrue(alice.verify(sig).finish("hello"));
    }

    @Test
    public void counterSignatureIsCheckedAgainstTheStore() {
        Certificate alice = make("alice");
        Certificate bob = make("bob");
        // Alice's countersignature becomes signature index 1 on bob.
        bob.signWith(alice);

        // Without a store the signer of signature 1 cannot be found, so that signature is reported
        // as skipped rather than invalid.
        assertEquals(List.of("valid:0", "skipped:1"), check(bob, null));

        CertificateMemoryStore store = new CertificateMemoryStore();
        // The store receives a certificate built from alice's data, not the generated object
        // itself.
        store.put(new Certificate(alice.getData()));
        assertEquals(List.of("valid:0", "valid:1"), check(bob, store));

        // a different certificate under the same id does not verify
        Certificate mallory = make("alice");
        // Mallory has its own key. Giving its data alice's id makes the store return the wrong
        // public key for signature 1.
        Certificate.Data forged = mallory.getData();
        forged.data.put("id", alice.getId());
        CertificateMemoryStore other = new CertificateMemoryStore();
        other.put(new Certificate(forged));
        assertEquals(List.of("valid:0", "invalid:1"), check(bob, other));
    }

    @Test
    public void tamperedCertificateIsRefused() {
        Certificate bob = make("bob");
        File file = new File(_tmp.getRoot(), "bob.cert.json");
        bob.save(file);
        // The email is edited in the saved JSON after signing, so the self-signature no longer
        // matches the content.
        FileUtil.writeFile(file, FileUtil.readFile(file).replace("bob@localhost", "bob@elsewhere"));

        assertEquals(List.of("invalid:0"), check(Certificate.load(file), null));

        // a certificate without signatures is not signed
        Certificate.Data data = bob.getData();
        // With the signature list set to null, the callback gets only notSigned and no index.
        data.signatures = null;
        assertEquals(List.of("notSigned"), check(new Certificate(data), null));
    }

    @Test
    public void expiryAndCleanup() {
        Certificate.GenerateData gen = new Certificate.GenerateData();
        gen.name = "old";
        gen.keyBits = 1024;
        // The expiry is set one minute in the past.
        gen.expires = new Date(System.currentTimeMillis() - 60000);
        Certificate old = Certificate.generate(gen);
        Certificate fresh = make("fresh");
        assertTrue(old.isExpired());
        assertFalse(fresh.isExpired());

        CertificateMemoryStore store = new CertificateMemoryStore();
        store.put(old);
        store.put(fresh);
        // cleanup returns the certificates it removed, which here is only the expired one.
        assertEquals(1, store.cleanup().size());
        assertEquals(1, store.getCertificateCount());
        assertNotNull(store.getById(fresh.getId()));
    }

    @Test
    public void fileStoreReadsCertificateFilesOnly() {
        File dir = _tmp.getRoot();
        Certificate alice = make("alice");
        // Passing null as the password still writes a separate private key file.
        alice.save(new File(dir, "alice"), new File(dir, "alice"), null);
        Certificate bob = make("bob");
        bob.signWith(alice);
        bob.save(new File(dir, "bob.cert.json"));

        CertificateFileStore store = new CertificateFileStore(dir);
        // The directory holds alice's certificate and key and bob's certificate. The count of 2
        // shows that the key file is not read as a certificate.
        assertEquals(2, store.getCertificates().size());
        assertEquals(List.of("valid:0", "valid:1"), check(Certificate.load(new File(dir, "bob.cert.json")), store));
    }
}
