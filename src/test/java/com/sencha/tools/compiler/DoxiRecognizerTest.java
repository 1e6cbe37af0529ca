/*
 * Runs DoxiRecognizer over small class sources through a doxi project and flattens the resulting
 * API output into one string per doc comment. The build helper writes the sources and a project
 * file, loads the project, and registers a hook that adds the recognizer to each builder the
 * project creates. It then builds only the api output and parses it. The tests compare the
 * flattened tags and read the project's warning and error counts from the last build.
 */
package com.sencha.tools.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sencha.doxi.Builder;
import com.sencha.doxi.processor.Recognizer;
import com.sencha.doxi.project.Project;
import com.sencha.doxi.project.ProjectHook;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DoxiRecognizer over small class files through a doxi project, as the doxi build command
 * wires it, and checks the tags it adds.
 */
public class DoxiRecognizerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Holds the project from the most recent build, so a test can read its warning and error
     * counts afterwards.
     */
    private Project _project;

    // Builds the files (Foo.js, Foo2.js, ...) and returns their comments as "tag name [type|default]"
    // lines, one per comment, from output api; output all is not built.
    private List<String> build(String... js) throws Exception {
        File dir = _tmp.getRoot();
        new File(dir, "src").mkdirs();
        for (int i = 0; i < js.length; i++) {
            Files.write(new File(dir, "src/Foo" + (i > 0 ? i + 1 : "") + ".js").toPath(),
                    js[i].getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(dir, "project.doxi.json");
        // Declares two outputs, but the build below asks only for api.
        Files.write(file.toPath(), ("{\"sources\":[\"src\"],\"outputs\":{\"api\":\"out/api.json\","
                + "\"all\":\"out/all.json\"}}").getBytes(StandardCharsets.UTF_8));
        _project = Project.load(file);
        final DoxiRecognizer recognizer = new DoxiRecognizer();
        // One recognizer instance is registered on every builder created during the build.
        _project.register(new ProjectHook.Default() {
            @Override
            public void builderCreated(Builder builder) {
                builder.register(new Recognizer[] { recognizer });
            }
        });
        _project.build("api");
        // Building the api output must not write the all output.
        assertFalse(new File(dir, "out/all.json").exists());
        JsonObject out = JsonParser.parseString(new String(
                Files.readAllBytes(new File(dir, "out/api.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> comments = new ArrayList<String>();
        // Each comment's tags are joined with "; ". After each tag come its name, type and
        // default, in that order, when present. For example, tag cfg with name title and default
        // 'Hi' becomes "cfg title 'Hi'".
        for (JsonElement c : out.getAsJsonArray("comments")) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("tags")) {
                JsonObject tag = t.getAsJsonObject();
                sb.append(sb.length() > 0 ? "; " : "").append(tag.get("tag").getAsString());
                for (String key : new String[] { "name", "type", "default" }) {
                    if (tag.has(key)) {
                        sb.append(' ').append(tag.get(key).getAsString());
                    }
                }
            }
            // A comment with no tags yields an empty string.
            comments.add(sb.toString());
        }
        return comments;
    }

    @Test
    public void define() throws Exception {
        List<String> c = build("/** A foo. */\nExt.define('My.Foo', {\n    extend: 'My.Base',\n"
                + "    alias: 'widget.foo',\n    mixins: ['My.Mix'],\n    requires: ['My.Req']\n});\n");
        // Each keyword in the define body becomes its own tag. A single-entry array such as mixins
        // contributes its entry as the tag's name.
        assertEquals("[class My.Foo; extends My.Base; alias widget.foo; mixins My.Mix; requires My.Req]",
                c.toString());
        assertEquals(0, _project.getCountWarnings());
    }

    @Test
    public void defaultsToExtBase() throws Exception {
        // When there is no extend, the class is given Ext.Base as its parent.
        assertEquals("[class My.Bar; extends Ext.Base]", build("Ext.define('My.Bar', {});").toString());
        // The class has no doc comment above it.
        assertEquals(1, _project.getCountWarnings());
    }

    @Test
    public void configBlock() throws Exception {
        List<String> c = build("Ext.define('My.Foo', {\n    config: {\n        title: 'Hi'\n    },\n"
                + "    eventedConfig: {\n        size: 2\n    }\n});\n");
        // Each config member becomes a separate comment tagged accessor, and members of
        // eventedConfig are also tagged evented. List.toString joins the comments with ", ".
        assertEquals("[class My.Foo; extends Ext.Base, cfg title 'Hi'; accessor, cfg size 2; accessor; evented]",
                c.toString());
    }

    @Test
    public void methodWithReturnValue() throws Exception {
        List<String> c = build("Ext.define('My.Foo', {\n    getTitle: function () {\n        return 'x';\n    },\n"
                + "    setTitle: function (title, opts) {\n        this.fireEvent('titlechange', title);\n"
                + "        return this;\n    },\n    count: 0\n});\n");
        // Return types are inferred from literals, so 'x' gives String. Returning this adds
        // chainable tags, a fireEvent call adds fires, and a non-function member becomes a
        // property whose default is its value.
        assertEquals("[class My.Foo; extends Ext.Base, method getTitle; return String, "
                + "method setTitle; param title; param opts; fires titlechange; return this; chainable; chainable this, "
                + "property count 0]", c.toString());
    }

    @Test
    public void twoClassFiles() throws Exception {
        List<String> c = build("/** Base. */\nExt.define('My.Base', {\n    mixins: {\n        obs: 'My.Observable'\n    },\n"
                + "    /** Says hi. */\n    hi: function () {\n        return true;\n    }\n});\n",
                "Ext.define('My.Child', {\n    extend: 'My.Base',\n    alias: 'widget.child',\n"
                + "    config: {\n        /** The size. */\n        size: 1\n    }\n});\n");
        // The object form of mixins contributes its value, My.Observable. Returning true gives the
        // Boolean return type.
        assertEquals("[class My.Base; mixins My.Observable; extends Ext.Base, method hi; return Boolean, "
                + "class My.Child; extends My.Base; alias widget.child, cfg size 1; accessor]", c.toString());
        // Only My.Child has no doc comment.
        assertEquals(1, _project.getCountWarnings());
        assertEquals(0, _project.getCountErrors());
    }

    @Test
    public void override() throws Exception {
        List<String> c = build("Ext.define('My.Patch', {\n    override: 'My.Foo',\n    foo: function () {}\n});\n");
        // An override class gets an override tag and no extends tag.
        assertEquals("[class My.Patch; override My.Foo, method foo]", c.toString());
    }

    @Test
    public void syntaxErrorCounts() throws Exception {
        // The syntax error is counted on the project, and the build still writes api.json, since
        // build parses it before returning.
        build("Ext.define('My.Foo', {\n    a: function ( {\n});\n");
        assertEquals(1, _project.getCountErrors());
    }
}
