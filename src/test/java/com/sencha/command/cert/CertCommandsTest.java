/*
 * Exercises the certificate commands end to end: make() writes a named certificate into the
 * temporary folder and returns its base path, and cert() runs one "cert" subcommand through
 * SenchaRunner. The single test signs bob's file with carol's password-protected key, signs a copy
 * of bob with dave's key, merges the copy back, then checks the signature count and the
 * minimum-signature rule. The steps depend on their order, since merge and check read what the
 * earlier signs wrote.
 */
package com.sencha.command.cert;

import static com.sencha.command.SenchaRunner.expectError;
import static org.junit.Assert.assertEquals;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.security.Certificate;
import com.sencha.security.CertificateTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "cert sign", "cert merge" and "cert check" on certificate files made in a temporary folder.
 */
public class CertCommandsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File make(String name, String password) {
        File base = new File(_tmp.getRoot(), name);
        CertificateTest.make(name).save(base, base, password);
        // The returned base path has no extension; the test adds ".cert.json" itself when it loads
        // the file.
        return base;
    }

    private static void cert(String... args) {
        SenchaRunner.run(new Arguments("cert").push(args));
    }

    @Test
    public void signMergeAndCheck() {
        String bob = make("bob", null).getPath();
        String carol = make("carol", "pw").getPath();
        String dave = make("dave", null).getPath();
        File copy = new File(_tmp.getRoot(), "bob-copy.cert.json");
        // The copy starts with bob's data, so signatures added to it can be merged back into bob.
        Certificate.load(new File(bob + ".cert.json")).save(copy);

        cert("sign", "-with", carol, "-password", "pw", bob);
        expectError(() -> cert("sign", "-with", carol, "-password", "wrong", bob), "wrong password");
        cert("sign", "-with", dave, copy.getPath());
        cert("merge", "-from", copy.getPath(), bob);
        // Carol's signature and dave's, merged in from the copy, make up two of the three.
        assertEquals(3, Certificate.load(new File(bob + ".cert.json")).getData().signatures.length);

        // Trusting carol and dave gives two matching signatures, which meets -minimumSignatures 2;
        // with carol alone only one counts, so the next check fails with "1 of required 2".
        cert("check", "-from", carol + "," + dave, "-minimumSignatures", "2", bob);
        expectError(() -> cert("check", "-from", carol, "-minimumSignatures", "2", bob), "1 of required 2");
    }
}
