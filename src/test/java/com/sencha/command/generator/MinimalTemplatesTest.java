package com.sencha.command.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.tools.generator.Generator;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install templates of generate workspace/app/package and of the small generators, filled
 * the way the commands and the generate plugin fill them.
 */
public class MinimalTemplatesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File template(String path) {
        return new File(Locator.getBaseDir(), "templates/" + path);
    }

    private static void generate(File src, File target, Map<String, Object> context) {
        Generator g = new Generator(src, context);
        g.setTarget(target);
        g.generate();
    }

    private static String read(File dir, String path) {
        return FileUtil.readFile(new File(dir, path));
    }

    @Test
    public void workspaceAndAppFromTheSdk() throws Exception {
        File ws = tmp.newFolder("ws");
        generate(template("minimal/core/workspace"), ws, new HashMap<String, Object>());
        Map<String, Object> wsJson = JsonUtil.loadJsonMap(new File(ws, "workspace.json"));
        assertTrue(wsJson.containsKey("frameworks"));

        // what GeneratorCommands.AppCommand runs in minimal mode
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("name", "MyApp");
        ctx.put("frameworkKey", "ext");
        ctx.put("uniqueId", "1234");
        File app = new File(ws, "MyApp");
        generate(new File("stubs/ext/cmd/templates/App/app.json.tpl.default"), app, ctx);
        generate(template("minimal/core/app"), app, ctx);
        generate(template("minimal/starter/app"), app, ctx);

        Map<String, Object> appJson = JsonUtil.loadJsonMap(new File(app, "app.json"));
        assertEquals("MyApp", appJson.get("name"));
        assertEquals("ext", appJson.get("framework"));
        assertTrue(read(app, "index.html").contains("<script id=\"microloader\" data-app=\"1234\""));
        assertTrue(read(app, "app.js").contains("mainView: 'MyApp.view.main.Main'"));
        // the marker BuildEnvironment reads to take the app as a minimal (shared layout) app
        assertTrue(read(app, "build.xml").contains("<script language=\"javascript\""));
        assertTrue(read(app, "app/view/main/Main.js").contains("Ext.define('MyApp.view.main.Main'"));

        // the files are kept (".default"): a second run leaves a changed app.js alone
        FileUtil.writeFile(new File(app, "app.js"), "changed");
        generate(template("minimal/no-starter/app"), app, ctx);
        assertEquals("changed", read(app, "app.js"));
    }

    @Test
    public void packageDescriptorLeavesOutEmptySettings() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("pkgName", "my-pkg");
        ctx.put("pkgNamespace", "MyPkg");
        ctx.put("pkgType", "code");
        ctx.put("pkgFramework", "");
        ctx.put("pkgToolkit", "classic");
        ctx.put("pkgExtend", "theme-neptune");
        File pkg = tmp.newFolder("my-pkg");
        generate(template("minimal/core/package"), pkg, ctx);
        generate(template("minimal/starter/package"), pkg, ctx);

        Map<String, Object> sencha = (Map<String, Object>)
            JsonUtil.loadJsonMap(new File(pkg, "package.json")).get("sencha");
        assertEquals("MyPkg", sencha.get("namespace"));
        assertFalse(sencha.containsKey("framework"));
        assertFalse(sencha.containsKey("toolkit"));
        assertFalse(sencha.containsKey("extend"));
        assertTrue(new File(pkg, "overrides/init.js").isFile());
    }

    @Test
    public void modelWithFields() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("appName", "MyApp");
        ctx.put("name", "people.Person");
        ctx.put("filename", "people/Person");
        ctx.put("base", "Ext.data.Model");
        ctx.put("fields", "name:auto:null,age:int:null");
        File dir = tmp.newFolder("model");
        generate(template("app/model"), dir, ctx);

        String js = read(dir, "people/Person.js");
        assertTrue(js.contains("Ext.define('MyApp.model.people.Person'"));
        assertTrue(js.contains("{ name: 'name', type: 'auto' },\n        { name: 'age', type: 'int' }"));
        List<String> files = java.util.Arrays.asList(new File(dir, "people").list());
        assertEquals(1, files.size());
    }
}
