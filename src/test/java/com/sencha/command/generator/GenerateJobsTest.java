/*
 * Drives the generate, theme, framework and workspace commands through SenchaRunner in temporary
 * folders and checks the JSON and files they leave behind. workspaceWithApp gives most tests their
 * starting point: a workspace "ws" holding the app "myapp" made from the SDK at stubs/ext. Each
 * test then runs further commands in a fixed order, since each step reads what the earlier ones
 * wrote. The last test checks the messages given when commands run outside any app or workspace.
 */
package com.sencha.command.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.exceptions.BasicException;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generate, theme generate, workspace and framework jobs through the program's own dispatch,
 * on a workspace and an app made from the framework SDK stand-in (stubs/ext).
 */
public class GenerateJobsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Absolute, so the path stays valid whichever folder a command is run in through -cw.
     */
    private static final String SDK = new File("stubs/ext").getAbsolutePath();

    /** Runs "sencha args..." in the folder cwd, the way main does. */
    private static void sencha(File cwd, String... args) {
        // push appends the job's own arguments after the -cw pair.
        SenchaRunner.run(new Arguments("-cw", cwd.getAbsolutePath()).push(args));
    }

    private static Map<String, Object> json(File file) {
        return JsonUtil.loadJsonMap(file);
    }

    private File workspaceWithApp() throws Exception {
        File root = _tmp.newFolder("root");
        // The workspace is generated from root, then the app from inside the workspace, which is
        // how myapp ends up in the workspace's apps list.
        sencha(root, "generate", "workspace", new File(root, "ws").getPath());
        File ws = new File(root, "ws");
        sencha(ws, "-sdk", SDK, "generate", "app", "MyApp", new File(ws, "myapp").getPath());
        return ws;
    }

    @Test
    public void generateWorkspaceAppAndClasses() throws Exception {
        File ws = workspaceWithApp();
        Map<String, Object> wsJson = json(new File(ws, "workspace.json"));
        assertEquals(Arrays.asList("myapp"), wsJson.get("apps"));
        assertTrue(((Map) wsJson.get("frameworks")).containsKey("ext"));
        assertTrue(new File(ws, "ext/cmd/sencha.cfg").isFile());

        File app = new File(ws, "myapp");
        assertEquals("ext", json(new File(app, "app.json")).get("framework"));
        assertTrue(FileUtil.readFile(new File(app, "bootstrap.js")).contains("\"MyApp\": \"app\""));
        // The theme page sits in myapp/theme, so "../../ext" climbs out of theme and myapp to
        // reach ws/ext.
        sencha(app, "theme", "generate", "-path", app + "/theme", "-sdk-path", ws + "/ext", "-css-path", app + "/build/theme.css");
        assertTrue(FileUtil.readFile(new File(app, "theme/theme.html")).contains("src=\"../../ext/ext-all.js\""));

        sencha(app, "generate", "model", "Person", "name,age:int");
        sencha(app, "generate", "view", "people.List");
        sencha(app, "generate", "controller", "Main");
        // The part after the colon becomes the field type, so "age:int" gives { name: 'age', type:
        // 'int' }.
        assertTrue(FileUtil.readFile(new File(app, "app/model/Person.js")).contains("{ name: 'age', type: 'int' }"));
        assertTrue(new File(app, "app/view/people/ListController.js").isFile());
        assertTrue(new File(app, "app/controller/Main.js").isFile());
        // The third part of "email:email:E-mail" becomes the field label.
        sencha(app, "generate", "form", "UserForm", "email:email:E-mail");
        sencha(app, "generate", "profile", "Phone");
        assertTrue(FileUtil.readFile(new File(app, "app/view/UserForm.js")).contains("label: 'E-mail'"));
        assertTrue(new File(app, "app/profile/Phone.js").isFile());

        sencha(app, "generate", "package", "my-pkg");
        assertTrue(new File(ws, "packages/local/my-pkg/package.json").isFile());
        // Generated from inside the app, the package lands in ws/packages/local and is added to
        // the app's requires.
        assertEquals(Arrays.asList("my-pkg"), json(new File(app, "app.json")).get("requires"));
    }

    @Test
    public void frameworkAndWorkspaceCommands() throws Exception {
        File ws = workspaceWithApp();
        // Copies the SDK into ws/ext2 and registers it under the key ext2.
        sencha(ws, "framework", "add", SDK, "ext2", "ext2");
        assertTrue(((Map) json(new File(ws, "workspace.json")).get("frameworks")).containsKey("ext2"));
        assertTrue(new File(ws, "ext2/src/Ext.js").isFile());

        // Removing a framework no app uses drops both its key and its folder.
        sencha(ws, "framework", "remove", "ext2");
        assertFalse(((Map) json(new File(ws, "workspace.json")).get("frameworks")).containsKey("ext2"));
        assertFalse(new File(ws, "ext2").exists());

        // an app still uses "ext"
        try {
            sencha(ws, "framework", "remove", "ext");
            fail();
        } catch (BasicException ex) {
            assertTrue(ex.getMessage().startsWith("Cannot remove framework, it is used by 1 application"));
        }

        // A second app on "ext" is needed for the upgrade below to take a new key instead of
        // changing the shared one.
        sencha(ws, "-sdk", SDK, "generate", "app", "Gone", new File(ws, "gone").getPath());
        // two apps use "ext": the upgraded one gets a copy under a new key
        sencha(new File(ws, "myapp"), "app", "upgrade", SDK);
        assertEquals("ext653", json(new File(ws, "myapp/app.json")).get("framework"));
        // Deleting gone's folder leaves a stale entry in workspace.json; workspace cleanup drops
        // it, leaving only myapp.
        FileUtil.delete(new File(ws, "gone"));
        sencha(ws, "workspace", "cleanup");
        assertEquals(Arrays.asList("myapp"), json(new File(ws, "workspace.json")).get("apps"));

        // Upgrade and then init on an existing workspace must leave the app in place.
        sencha(ws, "workspace", "upgrade");
        sencha(ws, "workspace", "init");
        assertTrue(new File(ws, "myapp/app.json").isFile());
    }

    @Test
    public void restoreFromAnAppKeepsTheExistingFramework() throws Exception {
        File ws = workspaceWithApp();
        // The SDK has no such file, so if restore rewrote the ext folder the marker would be gone.
        File marker = new File(ws, "ext/marker.txt");
        FileUtil.writeFile(marker, "kept");
        sencha(new File(ws, "myapp"), "framework", "restore", "-from", SDK);
        assertTrue(marker.isFile());
    }

    @Test
    public void workspaceUpgradeTakesAPackagesExampleAppsList() throws Exception {
        File ws = workspaceWithApp();
        sencha(new File(ws, "myapp"), "generate", "package", "my-pkg");
        File pkgJson = new File(ws, "packages/local/my-pkg/package.json");
        // Inserts an example.apps list at the start of the sencha object; the match needs
        // package.json's exact "\"sencha\": {" spacing, or replace leaves the text unchanged.
        String text = FileUtil.readFile(pkgJson).replace("\"sencha\": {", "\"sencha\": {\"example\": {\"apps\": [\"examples/none\"]},");
        FileUtil.writeFile(pkgJson, text);
        // the list's "length" entry is no example app: the upgrade runs through
        sencha(ws, "workspace", "upgrade");
    }

    @Test
    public void mistakesGiveMessages() throws Exception {
        // A folder holding neither an app nor a workspace.
        File dir = _tmp.newFolder("plain");
        try {
            sencha(dir, "generate", "model", "Foo", "a:int");
            fail();
        } catch (BasicException ex) {
            assertEquals("Unable to locate 'app.dir' config property from sencha.cfg", ex.getMessage());
        }
        try {
            sencha(dir, "workspace", "cleanup");
            fail();
        } catch (BasicException ex) {
            assertEquals("Please ensure this command was executed from a valid workspace directory", ex.getMessage());
        }
        // Init in a plain folder must write workspace.json and nothing else, which the folder
        // listing checks.
        sencha(dir, "workspace", "init");
        List<String> files = Arrays.asList(dir.list());
        assertEquals(Arrays.asList("workspace.json"), files);
    }
}
