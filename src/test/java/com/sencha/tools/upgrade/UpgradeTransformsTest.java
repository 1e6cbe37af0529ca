package com.sencha.tools.upgrade;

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
 * "sencha package upgrade -minimal" moves a made package in the legacy layout (.sencha/package)
 * to the minimal layout, and the build.xml left behind loads through "sencha ant".
 */
public class UpgradeTransformsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void legacyPackageBecomesMinimal() throws Exception {
        File dir = _tmp.newFolder("my-pkg");
        FileUtil.writeFile(new File(dir, "package.json"),
            "{\"name\":\"my-pkg\",\"version\":\"1.0.0\",\"type\":\"code\",\"classpath\":\"${package.dir}/src\"}");
        // This file under .sencha/package marks the legacy layout.
        FileUtil.writeFile(new File(dir, ".sencha/package/sencha.cfg"), "package.cmd.version=6.2.0\n");
        // The old build.xml imports a file under .sencha, which the upgrade removes. The import
        // must therefore be rewritten.
        FileUtil.writeFile(new File(dir, "build.xml"), "<?xml version=\"1.0\"?>\n<project name=\"my-pkg\" default=\".help\">\n"
            + "    <import file=\"${basedir}/.sencha/package/build-impl.xml\"/>\n</project>\n");

        SenchaRunner.run(new Arguments("-cwd", dir.getPath(), "package", "upgrade", "-minimal"));
        assertFalse(new File(dir, ".sencha").exists());
        String xml = FileUtil.readFile(new File(dir, "build.xml"));
        assertTrue(xml, xml.contains("<import file=\"${cmd.dir}/ant/build/package/plugin.xml\"/>"));
        // the file it now imports is one the install holds, so "sencha ant" loads it
        SenchaRunner.run(new Arguments("-cwd", dir.getPath(), "ant", "-f",
            new File(dir, "build.xml").getPath(), "init"));
        Map<String, Object> json = JsonUtil.loadJsonMap(new File(dir, "package.json"));
        assertEquals("my-pkg", json.get("name"));
        // The package type ends up under the "sencha" key.
        assertEquals("code", ((Map<?, ?>) json.get("sencha")).get("type"));
    }
}
