/*
 * Exercises the wrappers that start bundled external programs: the choice of platform folder for
 * the headless browser, the theme capture and fs difference commands run through the command-line
 * runner, and killing a process tree. Each command test runs once with good input and checks the
 * files written. It then runs again with a missing input and checks that the program's exit code
 * comes back as a command error with a fixed message.
 */
package com.sencha.tools.external;

import static com.sencha.command.SenchaRunner.expectError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.ProcessUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The runners start the programs of bin/PLATFORM in the install folder (the stand-ins here); the
 * jobs read their exit code.
 */
public class ExternalRunnersTest {

    /**
     * Each test gets its own temporary folder, which is deleted after the run.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void linuxOnX86AndArmPicksOneFolder() {
        // os.arch is a JVM-wide property, so the original value is saved and put back in finally;
        // without that, later tests would see the changed architecture.
        String arch = System.getProperty("os.arch");
        try {
            PhantomJsRunner runner = new PhantomJsRunner();
            System.setProperty("os.arch", "aarch64");
            // Both aarch64 and amd64 give the same linux-x64 folder.
            assertEquals("linux-x64", runner.getPlatformPath());
            System.setProperty("os.arch", "amd64");
            assertEquals("linux-x64", runner.getPlatformPath());
        } finally {
            System.setProperty("os.arch", arch);
        }
        // A fresh runner is built after the property is restored; its executable must sit under
        // bin/linux-x64/phantomjs in the base folder and must exist there.
        File exe = new File(new PhantomJsRunner().getExecutablePath(), "phantomjs");
        assertEquals(new File(Locator.getBaseDir(), "bin/linux-x64/phantomjs/phantomjs").getAbsolutePath(),
                     exe.getAbsolutePath());
        assertTrue(exe.isFile());
    }

    @Test
    public void themeCaptureRunsTheBrowserAndRaisesItsExitCode() {
        File page = new File(_tmp.getRoot(), "my theme/theme.html");
        FileUtil.writeFile(page, "<html></html>");
        File image = new File(_tmp.getRoot(), "capture.png");
        File manifest = new File(_tmp.getRoot(), "capture.json");
        SenchaRunner.run(new Arguments("theme", "capture", "-page", page.getPath(),
            "-image-file", image.getPath(), "-manifest", manifest.getPath()));
        // Success is judged only by both output files existing, not by their content.
        assertTrue(image.isFile() && manifest.isFile());
        // A missing page makes the browser exit with code 1, and the command reports that exact
        // message.
        expectError(() -> SenchaRunner.run(new Arguments("theme", "capture", "-page", _tmp.getRoot() + "/none.html")),
            "phantomjs process exited with code 1");
    }

    @Test
    public void fsDifferenceRunsVcdiffAndRaisesItsExitCode() {
        File a = new File(_tmp.getRoot(), "a.js");
        File b = new File(_tmp.getRoot(), "b.js");
        File delta = new File(_tmp.getRoot(), "delta.json");
        FileUtil.writeFile(a, "var a = 1;\n");
        FileUtil.writeFile(b, "var a = 2;\n");
        SenchaRunner.run(new Arguments("fs", "difference", "-from", a.getPath(), "-to", b.getPath(), "-delta", delta.getPath()));
        assertTrue(delta.isFile());
        // In the same way, a missing -from file makes vcdiff exit with code 1.
        expectError(() -> SenchaRunner.run(new Arguments("fs", "difference", "-from", _tmp.getRoot() + "/none.js",
            "-to", b.getPath(), "-delta", delta.getPath())), "vcdiff exited with non-zero code : 1");
    }

    @Test
    public void treeKillEndsAProcessWithNoChildren() throws Exception {
        // sleep 30 has no children, so treeKill must end the process itself; waitFor with a
        // 10-second limit returns true only if the process has exited.
        Process sleep = new ProcessBuilder("sleep", "30").start();
        ProcessUtil.treeKill(sleep);
        assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
    }
}
