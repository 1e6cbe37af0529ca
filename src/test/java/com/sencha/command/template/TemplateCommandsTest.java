/*
 * Sets up a throwaway workspace holding a local template package whose single template prints
 * three values. One chained command then applies it, reads two JSON files, and applies it again.
 * Only the output of the final apply is checked.
 */
package com.sencha.command.template;

import static org.junit.Assert.assertEquals;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TemplateCommandsTest {

    static void write(File dir, String name, String content) {
        FileUtil.writeFile(new File(dir, name), content);
    }

    /**
     * "template apply -Da=... and read b.json and read c.json and apply": each read adds its data
     * to what the earlier steps put in the template context.
     */
    @Test
    public void readAddsToTheContext() throws Exception {
        // The canonical path makes the folder passed to -cw match how paths are resolved inside
        // the tool.
        File ws = Files.createTempDirectory("tpl").toFile().getCanonicalFile();
        write(ws, "workspace.json", "{}");
        write(ws, "packages/local/tpls/package.json", "{\"sencha\":{\"name\":\"tpls\",\"version\":\"1.0.0\",\"local\":true}}");
        write(ws, "packages/local/tpls/greet/$template.json", "{}");
        // The .tpl suffix is dropped in the output, giving hello.txt; {a}, {b} and {c} are filled
        // from the context.
        write(ws, "packages/local/tpls/greet/hello.txt.tpl", "a={a} b={b} c={c}");
        write(ws, "b.json", "{\"b\":\"fromB\"}");
        write(ws, "c.json", "{\"c\":\"fromC\"}");
        File out = new File(ws, "out");

        // The first apply writes to "first" with a=cli; the two reads add b and c, and the last
        // apply writes to out. a still being cli there shows the -D value persists across the
        // "and" steps.
        SenchaRunner.run(new Arguments("-cw", ws.getPath(), "template",
                "apply", "-Da=cli", "-output=" + new File(ws, "first"), "tpls/greet", "and",
                "read", new File(ws, "b.json").getPath(), "and",
                "read", new File(ws, "c.json").getPath(), "and",
                "apply", "-output=" + out, "tpls/greet"));

        assertEquals("a=cli b=fromB c=fromC", FileUtil.readFile(new File(out, "hello.txt")));
    }
}
