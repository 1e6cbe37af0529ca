/*
 * Both tests drive the CLI through one helper. Every run gets the same repository folder inside
 * the temporary root plus a working directory. A workspace is generated from the stubs/ext SDK, a
 * package is generated inside it, and its package.json is edited by plain text replacement. Then
 * "package build" runs and the test inspects what it produced. The first test continues from the
 * built .pkg through a repository add and extract.
 */
package com.sencha.command.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "package build" on a generated package with a locker: the .pkg it makes (x-make-pkg) holds the
 * encrypted locker but no locked file in clear, and the copy a repository hands out from it is
 * still recognised as a package.
 */
public class PackageBuildTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private void sencha(File cwd, String... args) {
        // Every run shares this repository folder, so init, add and extract in the same test see
        // each other's state.
        SenchaRunner.run(new Arguments("-repositoryDir", new File(_tmp.getRoot(), "repo").getPath(),
                "-cwd", cwd.getPath()).push(args));
    }

    @Test
    public void pkgHoldsNoClearLockedFile() throws Exception {
        File root = _tmp.getRoot();
        // The repository is given owner alice, and the package's creator is switched to alice
        // below.
        sencha(root, "repository", "init", "-name", "alice", "-keybits", "1024");
        File ws = new File(root, "ws");
        // Resolved against the test JVM's working directory.
        String sdk = new File("stubs/ext").getAbsolutePath();
        sencha(root, "-sdk", sdk, "generate", "workspace", ws.getPath());
        sencha(ws, "generate", "package", "lib");
        File pkgDir = new File(ws, "packages/local/lib");
        File json = new File(pkgDir, "package.json");
        // String.replace does nothing when its text is absent, so both edits depend on the
        // generated package.json containing "anonymous" and "requires": [] exactly as written
        // here.
        FileUtil.writeFile(json, FileUtil.readFile(json)
                .replace("\"anonymous\"", "\"alice\"")
                .replace("\"requires\": []", "\"requires\": [], \"locker\": {\"pro\": "
                        + "{\"key\": \"k\", \"downVersion\": \"1.0.0\", \"content\": [{\"dir\": \"src/pro\"}]}}"));
        FileUtil.writeFile(new File(pkgDir, "src/Open.js"), "var open;");
        // Secret.js lies inside the locker folder, while Open.js lies outside it.
        FileUtil.writeFile(new File(pkgDir, "src/pro/Secret.js"), "var secret;");

        sencha(pkgDir, "package", "build");

        List<String> names = new ArrayList<String>();
        // Only file entries are collected, so folder entries do not disturb the exact list below.
        try (ZipFile zip = new ZipFile(new File(pkgDir, "build/lib.pkg"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        Collections.sort(names);
        // Sorted names make the comparison order-independent: .locker/pro is present while
        // src/pro/Secret.js is absent.
        assertEquals("[.locker/pro, .sencha/package/cert.json, Readme.md, package.json, "
                + "resources/Readme.md, src/Open.js, src/Readme.md]", names.toString());

        // The built .pkg is added to the shared repository, then extracted from it by name into a
        // separate folder.
        sencha(pkgDir, "package", "add", new File(pkgDir, "build/lib.pkg").getPath());
        File out = _tmp.newFolder("out");
        sencha(root, "package", "extract", "-todir", out.getPath(), "lib");
        // The extracted copy must still pass PackageEnvironment.recognize.
        assertTrue(PackageEnvironment.recognize(new File(out, "lib")));
    }

    /**
     * "package build" over two builds, the second of which names no locale: it is built with the
     * package's own locale, into that locale's output folder, not into the first build's.
     */
    @Test
    public void buildWithoutALocaleGetsThePackagesLocale() throws Exception {
        File root = _tmp.getRoot();
        File ws = new File(root, "ws");
        sencha(root, "-sdk", new File("stubs/ext").getAbsolutePath(), "generate", "workspace", ws.getPath());
        sencha(ws, "generate", "package", "lib");
        File pkgDir = new File(ws, "packages/local/lib");
        File json = new File(pkgDir, "package.json");
        // Default locale en, an output base that includes ${package.locale}, build one with locale
        // de, and build two with none.
        FileUtil.writeFile(json, FileUtil.readFile(json).replace("\"requires\": []", "\"requires\": [], \"locale\": \"en\", "
                + "\"output\": {\"base\": \"${package.dir}/build/${package.locale}\"}, "
                + "\"builds\": {\"one\": {\"locales\": [\"de\"]}, \"two\": {}}"));

        sencha(pkgDir, "package", "build");

        // Build one goes under de.
        assertTrue(new File(pkgDir, "build/de/lib.js").isFile());
        // Build two falls back to en rather than the de left over from build one.
        assertTrue(new File(pkgDir, "build/en/lib.js").isFile());
    }
}
