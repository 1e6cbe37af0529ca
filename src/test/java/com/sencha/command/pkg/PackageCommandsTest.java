/*
 * Makes a repository for alice, adds a .pkg zip whose package.json declares a locker "pro" and
 * whose .locker/pro entry is an inner zip encrypted with Cryptor, then extracts it before and
 * after a grant and finally removes it. Without a grant only the open file comes out; after alice
 * is granted the pro locker the locked file comes out too.
 */
package com.sencha.command.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.security.Cryptor;
import com.sencha.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "package add/extract/grant/remove" on a package with a locker, made here as the package
 * builder makes it (the locker is a zip encrypted with the locker key).
 */
public class PackageCommandsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Set at the start of the test, before the first sencha call reads it.
     */
    private File _repo;

    private void sencha(String... args) {
        SenchaRunner.run(new Arguments("-repositoryDir", _repo.getAbsolutePath()).push(args));
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the central directory, before
        // toByteArray reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private File lockedPackage() throws Exception {
        File file = new File(_tmp.newFolder(), "lib.pkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("package.json"));
            zip.write(("{\"name\":\"lib\",\"version\":\"1.0.0\",\"creator\":\"alice\",\"type\":\"code\","
                    + "\"locker\":{\"pro\":{\"key\":\"locker-key\",\"downVersion\":\"1.0.0\"}}}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("src/Open.js"));
            zip.write("var open;".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(".locker/pro"));
            // Inside this block zip also names the stream, but zip(...) with arguments still calls
            // the static helper, since Java looks up method names apart from variables.
            zip.write(Cryptor.create("locker-key").encrypt(zip("src/Pro.js", "var pro;")));
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void addExtractGrantRemove() throws Exception {
        _repo = new File(_tmp.getRoot(), "repo");
        sencha("repository", "init", "-name", "alice", "-keybits", "1024");
        sencha("package", "add", lockedPackage().getAbsolutePath());

        File out = _tmp.newFolder("out");
        sencha("package", "extract", "-todir", out.getAbsolutePath(), "lib");
        assertTrue(new File(out, "lib/src/Open.js").isFile());
        // Pro.js exists only inside the encrypted locker, so without a grant it stays out.
        assertFalse(new File(out, "lib/src/Pro.js").exists());

        sencha("package", "grant", "-packageName", "lib", "-userName", "alice", "-lockerName", "pro");
        File out2 = _tmp.newFolder("out2");
        sencha("package", "extract", "-todir", out2.getAbsolutePath(), "lib");
        // After the grant the locker is decrypted and Pro.js comes out with its original text.
        assertEquals("var pro;", FileUtil.readFile(new File(out2, "lib/src/Pro.js")));

        sencha("package", "remove", "lib");
        // Removing the package deletes its folder under the repository's pkgs.
        assertFalse(new File(_repo, "pkgs/lib").exists());
    }
}
