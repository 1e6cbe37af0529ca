/*
 * Fills the generate package templates under the install folder's templates/minimal with a context
 * map through Generator, writing the core set first and then the starter set into the same folder.
 * The test then reads the resulting package.json and checks which settings were written and which
 * were left out.
 */
package com.sencha.command.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.tools.generator.Generator;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install templates of generate package, filled the way the command fills them.
 */
public class MinimalTemplatesTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static File template(String path) {
        // Template paths are taken from Locator.getBaseDir, so they follow wherever that base
        // folder is.
        return new File(Locator.getBaseDir(), "templates/" + path);
    }

    private static void generate(File src, File target, Map<String, Object> context) {
        Generator g = new Generator(src, context);
        g.setTarget(target);
        // The target is set before generate, which writes the filled templates into it.
        g.generate();
    }

    @Test
    public void packageDescriptorLeavesOutEmptySettings() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("pkgName", "my-pkg");
        ctx.put("pkgNamespace", "MyPkg");
        ctx.put("pkgType", "code");
        // framework is empty while toolkit and extend have values; the asserts below still expect
        // all three keys to be absent for this code package.
        ctx.put("pkgFramework", "");
        ctx.put("pkgToolkit", "classic");
        ctx.put("pkgExtend", "theme-neptune");
        File pkg = _tmp.newFolder("my-pkg");
        generate(template("minimal/core/package"), pkg, ctx);
        // The starter set goes into the same folder after the core set; overrides/init.js is
        // checked as one of its results.
        generate(template("minimal/starter/package"), pkg, ctx);

        Map<String, Object> sencha = (Map<String, Object>)
            JsonUtil.loadJsonMap(new File(pkg, "package.json")).get("sencha");
        assertEquals("MyPkg", sencha.get("namespace"));
        assertFalse(sencha.containsKey("framework"));
        assertFalse(sencha.containsKey("toolkit"));
        assertFalse(sencha.containsKey("extend"));
        assertTrue(new File(pkg, "overrides/init.js").isFile());
    }
}
