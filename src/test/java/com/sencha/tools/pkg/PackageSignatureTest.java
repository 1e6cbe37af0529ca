/*
 * Checks signing and verifying a package archive. zip writes a .pkg from ordered entries,
 * Model.Package.load reads it, and signWith adds a signature by the given certificate to that same
 * file. checkSignatures returns Boolean results, here one more than the number of signatures. The
 * second test signs twice and shows that the second signer's result is null until that signer's
 * certificate is in the store.
 */
package com.sencha.tools.pkg;

import static com.sencha.security.CertificateTest.make;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sencha.security.Certificate;
import com.sencha.security.CertificateMemoryStore;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageSignatureTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Writes a .pkg (a zip) with the given entries, in order. */
    static File zip(File file, Map<String, String> entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> ent : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(ent.getKey()));
                // Entry text is written as UTF-8 bytes.
                out.write(ent.getValue().getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    static Map<String, String> content(String js) {
        // A LinkedHashMap keeps the entries in insertion order, so package.json is written first.
        Map<String, String> entries = new LinkedHashMap<>();
        // The descriptor names creator alice, the same name the first certificate is made with.
        entries.put("package.json", "{\"name\":\"foo\",\"version\":\"1.0.0\",\"creator\":\"alice\",\"type\":\"code\"}");
        entries.put("src/Foo.js", js);
        return entries;
    }

    @Test
    public void signedPackageVerifiesAndTamperedContentFails() throws Exception {
        Certificate alice = make("alice");
        File pkgFile = zip(new File(_tmp.getRoot(), "foo.pkg"), content("Ext.define('Foo', {});"));

        // Signing writes into pkgFile, so the package is loaded again to read the new signature.
        Model.Package.load(pkgFile).signWith(pkgFile, alice);

        Model.Package signed = Model.Package.load(pkgFile);
        assertEquals(1, signed.getSignatures().size());
        assertArrayEquals(new Boolean[]{true, true}, signed.checkSignatures(pkgFile, new CertificateMemoryStore()));

        // same descriptor, certificate and signature; other content
        Map<String, String> entries = new LinkedHashMap<>();
        // The tampered archive writes src/Foo.js first and copies the descriptor and certificate
        // file unchanged from the signed archive.
        entries.put("src/Foo.js", "Ext.define('Foo', {evil: true});");
        entries.put(Model.PKG_CERT_JSON_PATH, ZipUtil.readEntry(pkgFile, Model.PKG_CERT_JSON_PATH));
        entries.put("package.json", ZipUtil.readEntry(pkgFile, "package.json"));
        File tampered = zip(new File(_tmp.getRoot(), "bad.pkg"), entries);

        // Changed content makes every result false, even though the descriptor and certificate
        // file are copied from the signed archive unchanged.
        assertArrayEquals(new Boolean[]{false, false},
                Model.Package.load(tampered).checkSignatures(tampered, new CertificateMemoryStore()));
    }

    @Test
    public void secondarySignatureNeedsTheSignerInTheStore() throws Exception {
        Certificate alice = make("alice");
        Certificate bob = make("bob");
        File pkgFile = zip(new File(_tmp.getRoot(), "foo.pkg"), content("var x;"));
        Model.Package.load(pkgFile).signWith(pkgFile, alice);
        // A second signature, by bob, is added to the file alice already signed.
        Model.Package.load(pkgFile).signWith(pkgFile, bob);

        Model.Package pkg = Model.Package.load(pkgFile);
        assertEquals(2, pkg.getSignatures().size());
        // With an empty store, the middle result, for bob, is null: it neither passes nor fails.
        assertArrayEquals(new Boolean[]{true, null, true}, pkg.checkSignatures(pkgFile, new CertificateMemoryStore()));

        CertificateMemoryStore store = new CertificateMemoryStore();
        // Storing a certificate built from bob's data turns that result true.
        store.put(new Certificate(bob.getData()));
        assertArrayEquals(new Boolean[]{true, true, true}, pkg.checkSignatures(pkgFile, store));
    }
}
