/*
 * Runs commands whose work is carried out by build targets in the install folder, each through
 * SenchaRunner with -cwd in a temporary folder. One test generates a theme and builds it from a
 * slicer manifest inserted into its page by hand, one copies the SDK with its version set to 6.2.1
 * to reach the full-mode generators, and one strips a package's namespace and lets package upgrade
 * add it back.
 */
package com.sencha.command.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs that hand their work to targets of the install folder: generate theme and theme build,
 * the full mode of the generators, and package upgrade.
 */
public class InstallTargetsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final String SDK = new File("stubs/ext").getAbsolutePath();

    private static void sencha(File cwd, String... args) {
        // -cwd sets the folder the job runs in; push appends the job's own arguments after it.
        SenchaRunner.run(new Arguments("-cwd", cwd.getPath()).push(args));
    }

    private static Map<String, Object> senchaObject(File packageJson) {
        // By the Map contract, get returns null when package.json has no "sencha" key.
        return (Map<String, Object>) JsonUtil.loadJsonMap(packageJson).get("sencha");
    }

    @Test
    public void generateThemeThenBuildIt() throws Exception {
        File root = _tmp.getRoot();
        File app = new File(root, "app");
        sencha(root, "-sdk", SDK, "generate", "app", "MyApp", app.getPath());
        sencha(app, "generate", "theme", "Glass");
        File page = new File(app, "resources/theme/Glass/theme.html");
        // The generated page points at the classic neptune build output.
        assertTrue(FileUtil.readFile(page).contains("build/classic/theme-neptune/"));
        // the widgets the headless browser stand-in reports for the page
        String manifest = "{'format':'2.0','widgets':[{'id':'btn','box':{'x':0,'y':0,'w':40,'h':30},"
                + "'radius':{'tl':4,'tr':4,'br':4,'bl':4},'slices':{'corners':'btn/corners'}}]}";
        // Puts the manifest in a JSON script tag with id slicer-manifest right after <body>; the
        // single quotes are swapped for double quotes so it is valid JSON. It describes one 40x30
        // widget "btn" with 4-pixel corners whose corner slice is named btn/corners.
        FileUtil.writeFile(page, FileUtil.readFile(page).replace("<body>", "<body><script type=\"application/json\""
                + " id=\"slicer-manifest\">" + manifest.replace('\'', '"') + "</script>"));

        sencha(app, "theme", "build", "Glass");
        // The slice name btn/corners becomes the image path under resources/images/Glass, with a
        // .gif extension.
        assertTrue(new File(app, "build/production/MyApp/resources/images/Glass/btn/corners.gif").isFile());
    }

    @Test
    public void generateFullMode() throws Exception {
        File sdk = _tmp.newFolder("ext62");
        // A copy, so the version change below leaves stubs/ext untouched.
        FileUtil.copyTree(new File(SDK), sdk);
        File cfg = new File(sdk, "cmd/sencha.cfg");
        // "." does not match line breaks, so ".*" replaces only the rest of the version line.
        FileUtil.writeFile(cfg, FileUtil.readFile(cfg).replaceAll("framework.version=.*", "framework.version=6.2.1"));
        File ws = new File(_tmp.getRoot(), "ws");
        sencha(_tmp.getRoot(), "-sdk", sdk.getPath(), "generate", "workspace", "--full", ws.getPath());
        assertTrue(new File(ws, "workspace.json").isFile());

        // a 6.2 framework takes the full mode of generate app
        File app = new File(ws, "old");
        // The 6.2.1 version set above is what sends generate app down its full mode.
        sencha(ws, "generate", "app", "-ext", "Old", app.getPath());
        assertEquals("Old", JsonUtil.loadJsonMap(new File(app, "app.json")).get("name"));
        assertTrue(new File(app, "app/view/main/Main.js").isFile());
        assertTrue(new File(app, "bootstrap.json").isFile());

        // From the name my-pkg the namespace comes out as My.pkg, and the -legacy package has no
        // overrides/init.js.
        sencha(ws, "generate", "package", "-legacy", "my-pkg");
        File pkg = new File(ws, "packages/local/my-pkg");
        assertEquals("My.pkg", senchaObject(new File(pkg, "package.json")).get("namespace"));
        assertFalse(new File(pkg, "overrides/init.js").exists());
    }

    @Test
    public void packageUpgradeAddsTheNamespace() throws Exception {
        File ws = new File(_tmp.getRoot(), "ws");
        sencha(_tmp.getRoot(), "-sdk", SDK, "generate", "workspace", ws.getPath());
        sencha(ws, "generate", "package", "my-pkg");
        File json = new File(ws, "packages/local/my-pkg/package.json");
        // Deletes the "namespace" line, including its line break, from package.json.
        FileUtil.writeFile(json, FileUtil.readFile(json).replaceAll("\"namespace\".*\n", ""));

        // Run from the package's own folder.
        sencha(json.getParentFile(), "package", "upgrade");
        assertEquals("My.pkg", senchaObject(json).get("namespace"));
    }
}
