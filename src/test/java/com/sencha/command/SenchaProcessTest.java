package com.sencha.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that end the program with an exit code, run as "sencha ..." in a child JVM (main
 * calls System.exit).
 */
public class SenchaProcessTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private String _out;

    /**
     * Under Maven surefire the test class path is in its own property. Otherwise this JVM's class
     * path is used.
     */
    private static final String CLASS_PATH = System.getProperty("surefire.test.class.path",
        System.getProperty("java.class.path"));

    /** Runs main in dir with the given class path first; returns the exit code, keeps the output. */
    private int sencha(File dir, String firstOnPath, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            (firstOnPath == null ? "" : firstOnPath + File.pathSeparator) + CLASS_PATH,
            Sencha.class.getName(), "-n"));
        cmd.addAll(Arrays.asList(args));
        // Errors are merged into the output, so one read drains both streams, and the child cannot
        // block on a full error pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Closing input gives the child end of input at once, so it does not wait for a reply.
        p.getOutputStream().close();
        // ANSI colour codes are stripped so the checks match plain text.
        _out = new String(p.getInputStream().readAllBytes(), "UTF-8").replaceAll("\u001B\\[\\d+m", "");
        // waitFor runs only after all output has been read.
        return p.waitFor();
    }

    @Test
    public void crashWritesACrashLogAndExits321() throws Exception {
        File dir = _tmp.newFolder("crash");
        // System.exit(321): the process status keeps its low eight bits
        assertEquals(_out, 321 & 0xFF, sencha(dir, null, "diag", "crash"));
        assertTrue(_out, _out.contains("[ERR] Crashing is not allowed, this is an expected error!"));
        // The crash log goes into the working directory as sencha-error- plus eight digits.
        // Exactly one is written.
        File[] logs = dir.listFiles((d, name) -> name.matches("sencha-error-\\d{8}\\.log"));
        assertEquals(1, logs.length);
        String log = FileUtil.readFile(logs[0]);
        assertTrue(log, log.contains("Crash report") && log.contains("-n diag crash")
            && log.contains("cmd.version") && log.contains("UnsupportedOperationException"));
    }

    @Test
    public void strictExits22AfterAWarning() throws Exception {
        // -strict turns the warning about the missing config file into exit code 22.
        assertEquals(_out, 22, sencha(_tmp.getRoot(), null, "-strict", "config", "-file", "missing.cfg"));
        assertTrue(_out, _out.contains("[WRN] Config file 'missing.cfg' not found"));
        assertTrue(_out, _out.contains("Exiting with code 22, 1 warnings and 0 errors"));
    }

    @Test
    public void auditReportsTheLicenceOfAFramework() throws Exception {
        File fw = new File(_tmp.getRoot(), "libs/ext");
        // The audit finds the framework under libs/ and reads its licence from cmd/sencha.cfg.
        FileUtil.writeFile(new File(fw, "cmd/sencha.cfg"), "framework.name=ext\next.license.name=gpl\n");
        assertEquals(_out, 0, sencha(_tmp.getRoot(), null, "audit"));
        assertTrue(_out, _out.contains("[GPL License] (1):") && _out.contains("- " + fw.getCanonicalPath()));
    }

    /**
     * Two install folders side by side: a copy of Locator first on the class path makes "v7" the
     * install folder of the run (target/ is left alone).
     */
    @Test
    public void switchListsAndRedirectsToInstallsSideBySide() throws Exception {
        File v7 = _tmp.newFolder("installs", "v7");
        File v6 = _tmp.newFolder("installs", "v6");
        String locator = Locator.class.getName().replace('.', '/') + ".class";
        File copy = new File(v7, locator);
        copy.getParentFile().mkdirs();
        // Locator.getBaseDir here is the folder holding the compiled classes, so the class file is
        // copied from there.
        Files.copy(new File(Locator.getBaseDir(), locator).toPath(), copy.toPath());
        FileUtil.writeFile(new File(v7, "sencha.cfg"), "cmd.version=7.0.0.0\ncmd.minver=7.0.0.0\n");
        FileUtil.writeFile(new File(v6, "sencha.cfg"), "cmd.version=6.5.3.1\n");
        // A folder without sencha.cfg is not listed.
        _tmp.newFolder("installs", "other");

        assertEquals(_out, 0, sencha(_tmp.getRoot(), v7.getPath(), "switch", "-list"));
        // Versions are listed in ascending order, and the one running is marked with "*".
        assertTrue(_out, _out.startsWith("  6.5.3.1\n* 7.0.0.0\n"));

        // switch exits 42 and records v6 by its canonical path in sencha.redirect.
        assertEquals(_out, 42, sencha(_tmp.getRoot(), v7.getPath(), "switch", "6.5.3.1"));
        assertEquals("redirect=" + v6.getCanonicalPath(), FileUtil.readFile(new File(_tmp.getRoot(), "sencha.redirect")));

        // the choice is kept beside the installs: a later run of v7 hands off to v6 too
        assertEquals(_out, 42, sencha(_tmp.getRoot(), v7.getPath(), "which"));
        assertEquals("redirect=" + v6.getCanonicalPath(), FileUtil.readFile(new File(_tmp.getRoot(), "sencha.redirect")));
    }
}
