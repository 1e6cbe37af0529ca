/*
 * Exercises LocalRepository directly rather than through the CLI. repo() creates a repository in a
 * named folder under the temporary root and initialises it with an owner certificate. pkg() zips a
 * foo 1.0.0 package through PackageSignatureTest.zip. The tests cover adding, listing, extracting
 * and deleting; re-initialising with a new key; sealing locked content; fetching from a second
 * repository over a file URL and over HTTP; and a remote's saved priority.
 */
package com.sencha.tools.pkg;

import static com.sencha.command.SenchaRunner.expectError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sencha.security.Certificate;
import com.sencha.security.Signature;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.JettyServer;
import com.sencha.util.VersionedName;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalRepositoryTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private LocalRepository repo(String dir, String owner) {
        // The folder name keeps several repositories in one test apart, for example repoA and
        // repoB.
        LocalRepository repo = new LocalRepository(new File(_tmp.getRoot(), dir), new Configuration());
        Certificate.GenerateData gen = new Certificate.GenerateData();
        gen.name = owner;
        gen.keyBits = 1024;
        // init with this data generates the owner's certificate with a 1024-bit key.
        repo.init(gen);
        return repo;
    }

    private File pkg(String creator, String js) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        // Name and version are fixed, so every pkg() result is foo 1.0.0; only the creator and the
        // source differ.
        entries.put("package.json", "{\"name\":\"foo\",\"version\":\"1.0.0\",\"creator\":\"" + creator + "\",\"type\":\"code\"}");
        entries.put("src/Foo.js", js);
        // newFolder gives each call its own folder, so two archives both named foo.pkg do not
        // overwrite each other.
        return PackageSignatureTest.zip(new File(_tmp.newFolder(), "foo.pkg"), entries);
    }

    @Test
    public void initAddListExtractRemove() throws Exception {
        LocalRepository repo = repo("repoA", "alice");
        assertTrue(repo.isInitialized());
        assertEquals("alice", repo.getCertificate().getName());

        Model.Package added = repo.addPackage(pkg("alice", "Ext.define('Foo', {});"));
        // Adding the owner's package gives it exactly one signature.
        assertEquals(1, added.getSignatures().size());
        final File bobs = pkg("bob", "var x;");
        // bob is not the repository's owner, and the add is refused with this message; bobs is
        // final so the lambda can use it.
        expectError(() -> repo.addPackage(bobs), "Cannot add unsigned package");

        // a fresh load of the folder sees the package and the owner's key
        LocalRepository again = new LocalRepository(repo.getBaseDir(), new Configuration());
        // Parsed without a version, the name still finds foo in the catalog read back from disk.
        Model.Package foo = again.getLocalCatalog().getPackage(VersionedName.parse("foo"));
        assertNotNull(foo);
        // The owner's private key is also loaded from the folder.
        assertNotNull(again.getSigningCertificate().getPrivateKey());

        File out = _tmp.newFolder("out");
        // Extracts the stored copy and checks the source is unchanged.
        again.extractPackage(foo, out, null);
        assertEquals("Ext.define('Foo', {});", FileUtil.readFile(new File(out, "src/Foo.js")));

        // deletePackage reports success, and afterwards the catalog no longer returns foo.
        assertTrue(again.deletePackage(foo));
        assertNull(again.getLocalCatalog().getPackage(VersionedName.parse("foo")));
    }

    @Test
    public void initAgainRotatesTheKeyAndCounterSigns() {
        LocalRepository repo = repo("repoA", "alice");
        Certificate first = repo.getSigningCertificate();
        // Calling init again on a repository that is already set up creates a new signing
        // certificate.
        repo.init("alice");
        Certificate second = repo.getSigningCertificate();

        assertTrue(!first.getId().equals(second.getId()));
        // The new certificate carries two signatures, and the one at index 1 is from the first
        // certificate's id.
        assertEquals(2, second.getData().signatures.length);
        assertEquals(first.getId(), second.getData().signatures[1].uuid);
        final List<String> seen = new ArrayList<>();
        // check reports each signature through one of these callbacks, so the list records both
        // the outcome and the order.
        second.check(repo.getCertificateStore(), new Certificate.Check() {
            public void invalid(int i, Signature s, Certificate c) { seen.add("invalid:" + i); }
            public void notSigned() { seen.add("notSigned"); }
            public void skipped(int i, Signature s) { seen.add("skipped:" + i); }
            public void valid(int i, Signature s, Certificate c) { seen.add("valid:" + i); }
        });
        // Both signatures are valid, none is invalid or skipped, and notSigned is never reported.
        assertEquals(List.of("valid:0", "valid:1"), seen);
        // The old and new certificates both stay in the store.
        assertEquals(2, repo.getCertificateStore().getCertificates().size());
    }

    @Test
    public void lockedContentIsSealedAndNotExtractedWithoutActivation() throws Exception {
        LocalRepository repo = repo("repoA", "alice");
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("package.json", "{\"name\":\"foo\",\"version\":\"1.0.0\",\"creator\":\"alice\",\"type\":\"code\","
                + "\"locker\":{\"pro\":{\"key\":\"locker-password\"}}}");
        entries.put("src/Foo.js", "var open;");
        // The locker entry sits under LOCKER_PREFIX; its text only has to exist, since the test
        // checks where it ends up, not what it holds.
        entries.put(Model.LOCKER_PREFIX + "pro", "encrypted payload");
        Model.Package added = repo.addPackage(PackageSignatureTest.zip(new File(_tmp.newFolder(), "foo.pkg"), entries));

        // the stored descriptor carries a seal, never the locker key in clear
        String json = FileUtil.readFile(new File(repo.getPackagesDir(), "foo/1.0.0/package.json"));
        assertTrue(json, json.contains("\"seal\"") && !json.contains("locker-password"));

        File out = _tmp.newFolder("out");
        // Extracting with no activation must give the open files but not the locker entry.
        repo.extractPackage(added, out, null);
        assertTrue(new File(out, "src/Foo.js").isFile());
        assertTrue(!new File(out, Model.LOCKER_PREFIX + "pro").exists());
    }

    @Test
    public void secondRepositoryGetsPackageOverFileUrlAndHttp() throws Exception {
        LocalRepository a = repo("repoA", "alice");
        a.addPackage(pkg("alice", "var shared;"));

        LocalRepository b = repo("repoB", "bob");
        // A's packages folder is reached through a file URL, registered as an HTTP-type remote.
        URL fileUrl = a.getPackagesDir().toURI().toURL();
        b.getRemoteManager().addRemote("A", RemoteRepository.Type.HTTP, RemoteRepository.Type.HTTP.makeConfig(fileUrl), false);
        Model.Package foo = b.getCatalog().getPackage(VersionedName.parse("foo"));
        assertNotNull(foo);
        // syncPackage brings foo into b, after which b has its own .pkg file for it.
        assertTrue(b.syncPackage(foo, null));
        assertNotNull(b.getPkgFile(foo));

        // again through the web server, into a third repository
        JettyServer server = new JettyServer();
        // Port 0 lets the server choose a free port, which getJettyPort reads back.
        server.setPort(0);
        server.setBackground(true);
        // The mapping serves A's packages folder under /pkgs/, matching the URL built below.
        server.setMap("pkgs=" + a.getPackagesDir().getAbsolutePath());
        server.start();
        try {
            LocalRepository c = repo("repoC", "carol");
            URL http = new URL("http://127.0.0.1:" + server.getJettyPort() + "/pkgs/");
            c.getRemoteManager().addRemote("A", RemoteRepository.Type.HTTP, RemoteRepository.Type.HTTP.makeConfig(http), false);
            Model.Package viaHttp = c.getCatalog().getPackage(VersionedName.parse("foo"));
            assertNotNull(viaHttp);
            assertTrue(c.syncPackage(viaHttp, null));
            assertNotNull(c.getPkgFile(viaHttp));
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop();
        }
    }

    @Test
    public void remoteKeepsItsOwnPriorityOverTheBaseSetting() throws Exception {
        LocalRepository a = repo("repoA", "alice");
        LocalRepository b = repo("repoB", "bob");
        URL fileUrl = a.getPackagesDir().toURI().toURL();
        b.getRemoteManager().addRemote("A", RemoteRepository.Type.HTTP, RemoteRepository.Type.HTTP.makeConfig(fileUrl), false)
                .setPriority(5);

        // a default priority for remotes in the settings the repository is loaded with
        Configuration base = new Configuration();
        base.set(RemoteRepository.CFG_REPO_REMOTE_PRIORITY, 1);
        LocalRepository again = new LocalRepository(b.getBaseDir(), base);
        // Reloaded with a base setting of 1, the remote still reports 5, so its own saved priority
        // wins over the base setting.
        assertEquals(5, again.getRemoteManager().findRemote("A").getPriority());
    }
}
