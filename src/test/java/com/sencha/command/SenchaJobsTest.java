/*
 * Each test builds an argument list and passes it to SenchaRunner.run, which returns the Sencha
 * instance it ran. Results are checked either in files written under a per-test temporary folder
 * or in log records collected by a listener on SenchaConsoleHandler. captureLog installs that
 * listener before every test, and releaseLog removes it and puts the log level back to info
 * afterwards, so one test's records and level do not carry into the next. Several tests clear the
 * records between two runs so the later assertions see only the second run's output.
 */
package com.sencha.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.cli.Arguments;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The everyday jobs, each run in this JVM through Sencha's own configure and dispatch, the way
 * main runs them (main itself ends in System.exit on failure: see SenchaProcessTest).
 */
public class SenchaJobsTest {

    /**
     * A fresh folder is created for each test and removed afterwards, so paths such as a.js or
     * deploy never collide between tests.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Filled by the listener set in captureLog; log() reads it, and tests clear it to drop output
     * from earlier runs.
     */
    private final List<LogRecord> _records = new ArrayList<LogRecord>();

    @Before
    public void captureLog() {
        SenchaLogManager.initDefaultLogging();
        // Each record the console handler hands to the listener is appended to _records.
        SenchaConsoleHandler.setThreadListener(_records::add);
    }

    @After
    public void releaseLog() {
        // Detached after every test, and the level reset, so a test that changed either leaves
        // nothing behind for the next one.
        SenchaConsoleHandler.removeThreadListener();
        SenchaLogManager.setLogLevelInfo();
    }

    private static Sencha sencha(String... args) {
        // The returned Sencha is only used by configSaveThenListFromTheUserFolder, which reads its
        // configuration.
        return SenchaRunner.run(new Arguments(args));
    }

    private String log() {
        // Joins the raw messages one per line; LogRecord.getMessage is the unformatted message, so
        // any parameters are not substituted.
        StringBuilder sb = new StringBuilder();
        for (LogRecord r : _records) {
            sb.append(r.getMessage()).append('\n');
        }
        return sb.toString();
    }

    private File file(String path, String text) throws Exception {
        File f = new File(_tmp.getRoot(), path);
        FileUtil.writeFile(f, text);
        return f;
    }

    @Test
    public void helpListsEveryCommandGroup() throws Exception {
        // all.md is written with -private and should list every group; public.md is written
        // without it.
        File all = new File(_tmp.getRoot(), "all.md"), pub = new File(_tmp.getRoot(), "public.md");
        sencha("help", "-private", "-markdown", "-outputfile", all.getPath());
        sencha("help", "-markdown", "-outputfile", pub.getPath());
        String allText = FileUtil.readFile(all), pubText = FileUtil.readFile(pub);
        int groups = 0;
        for (Method m : Sencha.class.getMethods()) {
            // Every public no-argument method whose name starts with create counts as a command
            // group; substring(6) strips "create", so createFs gives `fs`.
            if (m.getName().startsWith("create") && m.getParameterCount() == 0) {
                String name = "`" + m.getName().substring(6).toLowerCase() + "`";
                assertTrue(name, allText.contains("* " + name));
                // assertEquals on two booleans checks both directions: a group is in the public
                // help exactly when it has no @Private and is neither legacybuild nor one of cert,
                // id, login, phantom or schema.
                assertEquals(name, m.getAnnotation(Private.class) == null && !name.equals("`legacybuild`")
                    && !name.matches("`(cert|id|login|phantom|schema)`"), pubText.contains("* " + name));
                groups++;
            }
        }
        // Pins the number of create methods, so adding or removing one makes this fail until the
        // count is updated.
        assertEquals(31, groups);

        File minify = new File(_tmp.getRoot(), "minify.md");
        // The trailing "fs" "minify" narrows help to that one command.
        sencha("help", "-markdown", "-outputfile", minify.getPath(), "fs", "minify");
        String text = FileUtil.readFile(minify);
        // The page must open with the command's heading and show the long and short option names
        // together.
        assertTrue(text, text.startsWith("# sencha fs minify") && text.contains("`--from`, `-f`"));
    }

    @Test
    public void unknownCommandsAreRefused() {
        try {
            sencha("nosuch");
            fail();
        } catch (ExArg ex) {
            // The exact wording is checked, including the quoted command name.
            assertEquals("Unknown command: \"nosuch\"", ex.getMessage());
        }
        try {
            sencha("help", "fs", "nosuch");
            fail();
        } catch (ExArg ex) {
            // Through help, the message names the whole path "fs nosuch", not just the last word.
            assertEquals("No such command \"fs nosuch\"", ex.getMessage());
        }
    }

    @Test
    public void whichNamesTheInstallFolder() throws Exception {
        File out = new File(_tmp.getRoot(), "which.properties");
        sencha("which", "-output", out.getPath());
        // The file must hold exactly one property line, the install folder from Locator, ending in
        // a newline.
        assertEquals("cmd.dir=" + Locator.getBaseDir() + "\n", FileUtil.readFile(out));
    }

    @Test
    public void configPropThenDiagShow() {
        // "then" chains two commands in one run, so the property set by config is visible to diag;
        // -custom limits the listing to custom settings, which is why cmd.version must be absent.
        sencha("config", "-prop", "my.test.key=v1", "then", "diag", "show", "-custom");
        // (?s) lets .* cross newlines, and the pattern requires the key to sit on a line of its
        // own.
        assertTrue(log(), log().matches("(?s).*\n\\s*my\\.test\\.key : v1\\s*\n.*"));
        assertFalse(log(), log().contains("cmd.version"));
        _records.clear();
        // Without -custom the full configuration is shown, including cmd.version as dotted
        // numbers, for example 6.5.3.
        sencha("diag", "show");
        assertTrue(log(), log().matches("(?s).*cmd\\.version : \\d+(\\.\\d+)+.*"));
    }

    @Test
    public void configSaveThenListFromTheUserFolder() throws Exception {
        // -save writes under user.home, so pointing it at the temp folder puts sencha.cfg where
        // the next check reads it.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", _tmp.getRoot().getPath());
        try {
            sencha("config", "-prop", "saved.key=42", "-save");
            File cfg = new File(_tmp.getRoot(), ".sencha/cmd/sencha.cfg");
            assertTrue(FileUtil.readFile(cfg).contains("saved.key=42"));
            _records.clear();
            // Records are cleared first, so the match below can only come from the -list output.
            sencha("config", "-list");
            assertTrue(log(), log().matches("(?s).*saved\\.key : 42.*"));
            // a new run loads the saved setting
            assertEquals("42", String.valueOf(sencha("which", "-output", cfg.getPath() + ".w").getConfiguration().get("saved.key")));
        } finally {
            // Restored even on failure, because later tests in the same JVM read user.home.
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void jsRunsAFileWithItsArguments() throws Exception {
        // The script logs the argument count and the first two arguments; the words after the file
        // name on the command line become $args.
        File js = file("a.js", "console.info('args ' + $args.length + ' ' + $args[0] + ' ' + $args[1]);\n");
        // Expected log line: "args 2 one two".
        sencha("js", js.getPath(), "one", "two");
        assertTrue(log(), log().contains("args 2 one two"));
    }

    @Test
    public void fsConcatenateAndMinify() throws Exception {
        File a = file("a.js", "var a = 1;\n"), b = file("b.js", "var b = 2;\n");
        File all = new File(_tmp.getRoot(), "all.js");
        sencha("fs", "concatenate", "-to", all.getPath(), a.getPath(), b.getPath());
        // Removing \r and trimming makes the comparison independent of platform line endings and
        // of any trailing newline; the two files must appear in argument order.
        assertEquals("var a = 1;\nvar b = 2;", FileUtil.readFile(all).replace("\r", "").trim());

        File src = file("m.js", "function foo(longParameterName) {\n"
            + "    var localVariableName = longParameterName * 2;\n    return localVariableName + 1;\n}\n");
        File min = new File(_tmp.getRoot(), "m.min.js");
        sencha("fs", "minify", "-from", src.getPath(), "-to", min.getPath());
        String text = FileUtil.readFile(min);
        assertTrue(text, text.startsWith("function foo("));
        // Neither name may survive and no newline may remain. foo is kept because the output must
        // still start with "function foo(".
        assertFalse(text, text.contains("localVariableName") || text.contains("longParameterName") || text.contains("\n"));
    }

    @Test
    public void manifestCreateListsTheClasses() throws Exception {
        // One class carrying both an alias and an alternate class name, so the manifest must
        // record each.
        file("src/My/Thing.js", "Ext.define('My.Thing', {extend: 'Ext.Base', alias: 'widget.thing',"
            + " alternateClassName: 'My.OldThing'});\n");
        File out = new File(_tmp.getRoot(), "manifest.json");
        sencha("manifest", "create", "-path", new File(_tmp.getRoot(), "src").getPath(), "-output-path", out.getPath());
        // All whitespace is stripped, so the match does not depend on how the JSON is indented.
        String json = FileUtil.readFile(out).replaceAll("\\s", "");
        assertTrue(json, json.contains("\"alias\":[\"widget.thing\"]") && json.contains("\"alternates\":[\"My.OldThing\"]"));
    }

    @Test
    public void legacybuildBuildsAJsbProject() throws Exception {
        // The console.log line sits between //<debug> markers and must be left out of the build.
        file("src/a.js", "var first = 1;\n//<debug>\nconsole.log('debug only');\n//</debug>\nvar after = 3;\n");
        file("src/b.js", "var second = 2;\n");
        // compress false keeps the source text as written, so the output can be compared exactly.
        File jsb = file("app.jsb3", "{\"projectName\": \"Demo\", \"licenseText\": \"Demo licence\", \"builds\": [\n"
            + "  {\"name\": \"All\", \"target\": \"all.js\", \"compress\": false, \"files\": [\n"
            + "    {\"path\": \"src/\", \"name\": \"a.js\"}, {\"path\": \"src/\", \"name\": \"b.js\"}]}]}\n");
        File deploy = new File(_tmp.getRoot(), "deploy");
        sencha("legacybuild", "-projectFile", jsb.getPath(), "-deployDir", deploy.getPath());
        String text = FileUtil.readFile(new File(deploy, "all.js")).replace("\r", "");
        // The licence text comes first, wrapped in a block comment, then a.js without its debug
        // block, then b.js.
        assertTrue(text, text.startsWith("/*\nDemo licence\n*/\nvar first = 1;\nvar after = 3;\n"));
        assertTrue(text, text.contains("var second = 2;") && !text.contains("debug only"));
    }

    @Test
    public void legacybuildWritesATargetInsideItsFolderAndTestsAnOptionAgainstTheValueAfterTheOperator() throws Exception {
        // The directive keeps its body only when debug equals false.
        file("src/a.js", "//<if debug==false>\nvar release = 1;\n//</if>\n");
        // The target names a subfolder, so the output must land inside deploy/demo.
        File jsb = file("app.jsb3", "{\"builds\": [{\"name\": \"All\", \"target\": \"demo/demo-all.js\", \"compress\": false,"
            + " \"files\": [{\"path\": \"src/\", \"name\": \"a.js\"}]}]}\n");
        File deploy = new File(_tmp.getRoot(), "deploy");
        sencha("legacybuild", "-projectFile", jsb.getPath(), "-deployDir", deploy.getPath());
        // The file exists under deploy/demo and still holds the guarded line, so debug==false held
        // for this build.
        assertTrue(FileUtil.readFile(new File(deploy, "demo/demo-all.js")).contains("var release = 1;"));
    }

    @Test
    public void legacybuildNocompressAlsoCoversBuildsListedUnderPkgs() throws Exception {
        file("src/a.js", "function foo(longParameterName) {\n    return longParameterName * 2;\n}\n");
        // The only build sits under "pkgs" and asks for compression.
        File jsb = file("app.jsb3", "{\"pkgs\": [{\"builds\": [{\"name\": \"All\", \"target\": \"all.js\", \"compress\": true,"
            + " \"files\": [{\"path\": \"src/\", \"name\": \"a.js\"}]}]}]}\n");
        File deploy = new File(_tmp.getRoot(), "deploy");
        // -nocompress must override the compress true of a build nested under pkgs.
        sencha("legacybuild", "-projectFile", jsb.getPath(), "-deployDir", deploy.getPath(), "-nocompress");
        String text = FileUtil.readFile(new File(deploy, "all.js"));
        // The parameter name survives, so the file was not compressed.
        assertTrue(text, text.contains("return longParameterName * 2;"));
    }

    @Test
    public void legacybuildWithoutADeployDirUsesTheProjectsOwn() throws Exception {
        file("src/a.js", "var first = 1;\n");
        File deploy = new File(_tmp.getRoot(), "deploy");
        // The project file gives an absolute deployDir, and the command line below gives none.
        File jsb = file("app.jsb3", "{\"deployDir\": \"" + deploy.getAbsolutePath() + "\", \"builds\": [{\"name\": \"All\","
            + " \"target\": \"all.js\", \"compress\": false, \"files\": [{\"path\": \"src/\", \"name\": \"a.js\"}]}]}\n");
        sencha("legacybuild", "-projectFile", jsb.getPath());
        assertTrue(FileUtil.readFile(new File(deploy, "all.js")).contains("var first = 1;"));
    }

    @Test
    public void antRunsABuildFileWithTheProgramsTasks() throws Exception {
        // The taskdef loads the program's antlib, which is what makes x-file-write available in
        // this build file.
        File build = file("build.xml", "<project name='demo' default='go'>\n"
            + "  <taskdef resource='com/sencha/ant/antlib.xml'/>\n"
            + "  <target name='go'><x-file-write file='${basedir}/out.txt' data='hello ${greeting}'/></target>\n"
            + "</project>\n");
        // -props defines greeting for the build, and "go" names the target to run.
        sencha("ant", "-file", build.getPath(), "-props", "greeting=world", "go");
        // ${basedir} is the folder of build.xml, the temp root, so out.txt is written there.
        assertEquals("hello world", FileUtil.readFile(new File(_tmp.getRoot(), "out.txt")));
        assertTrue(log(), log().contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void packageRemoveGivesTheRepositoryPluginEachPackagesName() throws Exception {
        String repo = new File(_tmp.getRoot(), "repo").getPath();
        // Putting -repositoryDir ahead of the command selects the repository; init creates owner
        // alice with a 1024-bit key.
        sencha("-repositoryDir", repo, "repository", "init", "-name", "alice", "-keybits", "1024");
        for (String name : new String[] {"liba", "libb"}) {
            File pkg = new File(_tmp.getRoot(), name + ".pkg");
            // Each .pkg is a zip holding only a package.json whose creator is alice, the
            // repository's owner.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
                zip.putNextEntry(new ZipEntry("package.json"));
                zip.write(("{\"name\":\"" + name + "\",\"version\":\"1.0.0\",\"creator\":\"alice\",\"type\":\"code\"}").getBytes("UTF-8"));
                zip.closeEntry();
            }
            sencha("-repositoryDir", repo, "package", "add", pkg.getPath());
        }
        // The plugin's -before-package-remove target appends ${args.pkg.name} and a space to
        // removed.txt beside the plugin.
        file("repo/.sencha/repo/plugin.xml", "<project name='plug'><target name='-before-package-remove'>"
            + "<echo file='${basedir}/removed.txt' append='true' message='${args.pkg.name} '/></target></project>\n");
        // Removing two packages in one call; the expected "liba libb " shows the target ran once
        // per package, in argument order, each time with that package's name.
        sencha("-repositoryDir", repo, "package", "remove", "liba", "libb");
        assertEquals("liba libb ", FileUtil.readFile(new File(repo, ".sencha/repo/removed.txt")));
    }

    @Test
    public void antListenerRunsItsTasksOnTaskStart() throws Exception {
        // x-listen registers a taskStart block, so the echo inside it runs when a task starts,
        // here the echo of 'work'.
        File build = file("listen.xml", "<project name='demo' default='go'>\n"
            + "  <taskdef resource='com/sencha/ant/antlib.xml'/>\n"
            + "  <target name='go'><x-listen><taskStart><echo message='task starts'/></taskStart></x-listen>\n"
            + "    <echo message='work'/></target>\n"
            + "</project>\n");
        sencha("ant", "-file", build.getPath(), "go");
        assertTrue(log(), log().contains("task starts") && log().contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void antStripJsKeepsTheSpaceBetweenSigns() throws Exception {
        // Dropping every space would give a++b--d, which reads as different tokens, so one space
        // must stay between each pair of signs.
        file("s.js", "var c = a + +b - -d;\n");
        File build = file("strip.xml", "<project name='demo' default='go'>\n"
            + "  <taskdef resource='com/sencha/ant/antlib.xml'/>\n"
            + "  <target name='go'><x-strip-js srcFile='${basedir}/s.js' outFile='${basedir}/o.js' whiteSpace='true'/></target>\n"
            + "</project>\n");
        sencha("ant", "-file", build.getPath(), "go");
        // Spaces around = and the operators are gone, but the space inside "+ +" and "- -" is
        // kept.
        assertEquals("var c=a+ +b- -d;", FileUtil.readFile(new File(_tmp.getRoot(), "o.js")).trim());
    }
}
