/*
 * Checks that the generator copies a template folder into a target, filling file names and
 * contents from a context map. The template's $template.json declares parameters with validators
 * and a default value. Files ending in .tpl are filled with the brace syntax, files ending in .vm
 * with the dollar syntax, and other files are copied unchanged. A refused parameter value stops
 * the run with ExArg.
 */
package com.sencha.tools.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sencha.exceptions.ExArg;
import com.sencha.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Builds the template in a new folder named tpl under the temporary root; newFolder refuses an
     * existing name, so this can be called only once per test.
     */
    private File template() throws Exception {
        File src = _tmp.newFolder("tpl");
        FileUtil.writeFile(new File(src, "$template.json"),
            "{ \"title\": \"Greeter\", \"params\": [\n" +
            "  { \"name\": \"name\", \"type\": \"string\", \"validators\": [\n" +
            "      { \"type\": \"presence\" }, { \"type\": \"length\", \"min\": 3 } ] },\n" +
            "  { \"name\": \"greeting\", \"type\": \"string\", \"defaultValue\": \"Hello\" } ] }");
        // Both the {name} in the file name and the {greeting} default are filled, and the .tpl
        // suffix is dropped from the output name.
        FileUtil.writeFile(new File(src, "{name}.txt.tpl"), "{greeting}, {name}!");
        FileUtil.writeFile(new File(src, "notes.txt.vm"), "Name: $name");
        new File(src, "{name}-docs").mkdirs();
        // readme.md has no template suffix, so its {name} stays literal while the name of its
        // folder is filled.
        FileUtil.writeFile(new File(src, "{name}-docs/readme.md"), "Plain {name}");
        return src;
    }

    @Test
    public void fillsTemplateFolder() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("name", "World");
        File out = _tmp.newFolder("out");

        Generator gen = new Generator(template(), ctx);
        gen.setTarget(out);
        gen.generate();

        assertEquals("Hello, World!", FileUtil.readFile(new File(out, "World.txt")));
        assertEquals("Name: World", FileUtil.readFile(new File(out, "notes.txt")));
        assertEquals("Plain {name}", FileUtil.readFile(new File(out, "World-docs/readme.md")));
        // The parameter descriptor itself is not copied to the output.
        assertFalse(new File(out, "$template.json").exists());
        // The default was used for the run only.
        assertFalse(ctx.containsKey("greeting"));
    }

    @Test
    public void refusedValueStopsTheRun() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        // Two characters break the length rule's minimum of 3; the message names the parameter,
        // the rule and the length it got.
        ctx.put("name", "Al");
        Generator gen = new Generator(template(), ctx);
        gen.setTarget(_tmp.newFolder("out"));
        try {
            gen.generate();
            fail();
        } catch (ExArg ex) {
            assertEquals("Invalid template parameter name: Length must be at least 3 (got 2)", ex.getMessage());
        }
    }
}
