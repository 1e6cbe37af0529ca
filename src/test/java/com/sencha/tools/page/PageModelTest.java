/*
 * Checks loading an app.json into a page model: loadModelFromFile reads the JSON, loadMixin merges
 * the file named by mixin, and initialize resolves each entry's path against the folder of the
 * JSON it came from. Local entries resolve to absolute file paths, remote entries keep their URL,
 * and each resources entry takes its copy mode from its form. A third test writes an application
 * cache manifest from the model and checks that it changes when a cached file changes.
 */
package com.sencha.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PageModelTest {

    /**
     * Makes the parent folders first, so entries in subfolders can be written.
     */
    private static File write(File dir, String name, String content) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileUtil.writeFile(f, content);
        return f;
    }

    @Test
    public void loadsAppJsonResolvingPathsAgainstItsDirectory() throws Exception {
        // A canonical temp folder makes the expected paths built from it equal the canonical paths
        // the model returns.
        File dir = Files.createTempDirectory("app").toFile().getCanonicalFile();
        File json = write(dir, "app.json", "{\"name\":\"App\","
                + "\"js\":[{\"path\":\"ext/ext-all.js\"},{\"path\":\"app.js\",\"bundle\":true},"
                + "{\"path\":\"http://127.0.0.1/x.js\"}],"
                + "\"css\":[{\"path\":\"resources/app.css\"}],"
                + "\"resources\":[\"resources\",{\"path\":\"shared\",\"output\":\"shared\"}],"
                + "\"mixin\":\"base.json\"}");
        // The mixin adds one JS entry, which must land before the three entries of app.json.
        write(dir, "base.json", "{\"js\":[{\"path\":\"base/boot.js\"}]}");

        // The calls run in order: load, merge the mixin, then initialize, so the mixed-in entry is
        // resolved along with the rest.
        PageModel model = PageModel.loadModelFromFile(json, new Configuration());
        model.loadMixin(new Configuration());
        model.initialize();

        assertEquals(dir.getPath(), model.getJsonDirectory());
        // the mixin is found beside app.json, and its entries come first
        assertEquals(4, model.getJs().size());
        assertEquals(new File(dir, "base/boot.js").getPath(), model.getJs().get(0).getCanonicalPath());
        assertEquals(new File(dir, "ext/ext-all.js").getPath(), model.getJs().get(1).getCanonicalPath());
        assertTrue(model.getJs().get(2).isBundle());
        // remote entries keep their URL
        assertEquals("http://127.0.0.1/x.js", model.getJs().get(3).getCanonicalPath());
        assertEquals(new File(dir, "resources/app.css").getPath(), model.getCss().get(0).getCanonicalPath());

        // a bare string is a relative copy entry; an object without mode copies the standard way
        ResourcesElement rel = model.getResources().get(0);
        assertEquals(CopyMode.Relative, rel.getMode());
        assertEquals(new File(dir, "resources").getPath(), rel.getCanonicalPath());
        assertNull(model.getResources().get(1).getMode());
        assertEquals("shared", model.getResources().get(1).getOutput());
    }

    @Test
    public void entriesKeepTheModelTheyCameFrom() throws Exception {
        File dir = Files.createTempDirectory("pkg").toFile().getCanonicalFile();
        // package.json sits in dir/pkg, so its pkg.js resolves to dir/pkg/pkg.js.
        File pkgJson = write(new File(dir, "pkg"), "package.json", "{\"js\":[{\"path\":\"pkg.js\"}]}");
        PageModel pkg = PageModel.loadModelFromFile(pkgJson, new Configuration());
        pkg.initialize();

        PageModel app = new PageModel();
        app.setJsonPath(new File(dir, "app.json").getPath());
        // The package's entries move into a model whose JSON is in dir; after initialize they
        // still resolve against dir/pkg, not dir.
        app.getJs().addAll(pkg.getJs());
        app.initialize();
        assertEquals(new File(dir, "pkg/pkg.js").getPath(), app.getJs().get(0).getCanonicalPath());
    }

    @Test
    public void writesCacheManifestSections() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile().getCanonicalFile();
        // fallback is empty, so no FALLBACK section may be written.
        File json = write(dir, "app.json", "{\"appCache\":{\"cache\":[\"index.html\"],\"network\":[\"*\"],\"fallback\":[]}}");
        write(dir, "index.html", "<html></html>");
        PageModel model = PageModel.loadModelFromFile(json, new Configuration());
        model.initialize();

        File out = new File(dir, "cache.appcache");
        new AppCacheGenerator().generateAppCache(model, out.getPath());
        String text = FileUtil.readFile(out);
        // The header line is followed by a # comment line.
        assertTrue(text, text.startsWith("CACHE MANIFEST\n# "));
        // Cached entries come first, then a blank line, then the NETWORK section with its * entry.
        assertTrue(text, text.contains("\nindex.html\n\nNETWORK:\n*\n"));
        assertTrue(text, !text.contains("FALLBACK:"));

        // a change to a cached file changes the stamp line
        write(dir, "index.html", "<html>2</html>");
        new AppCacheGenerator().generateAppCache(model, out.getPath());
        // Only index.html changed between the two runs, yet the whole file must differ.
        assertTrue(!FileUtil.readFile(out).equals(text));
    }
}
