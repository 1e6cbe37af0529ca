/*
 * Builds a download folder and hands it over as a file URI. Against it, the test runs "upgrade
 * -check" and then a full upgrade, both in this JVM. The check alone must install nothing, and the
 * upgrade must leave an install folder whose sencha.cfg names the version. That folder lands
 * beside the current base directory, so an @After step deletes it, and the test runs only on
 * Linux.
 */
package com.sencha.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.sencha.cli.Arguments;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PlatformUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "upgrade" against a download folder made here (never the fixed address): version.properties and
 * the Linux archive holding the installer stand-in of stubs/upgrade.
 */
public class UpgradeCommandTest {

    private static final String VERSION = "7.0.0.9";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Sibling of the base directory, named after VERSION; getAbsoluteFile comes first so
     * getParentFile has a parent even when the base directory is a one-segment relative path.
     */
    private final File _installed = new File(new File(Locator.getBaseDir()).getAbsoluteFile().getParentFile(), VERSION);

    @After
    public void removeInstall() {
        // Runs after each test, pass or fail, so a leftover install cannot sway the next run's
        // exists check.
        FileUtil.delete(_installed);
    }

    private File site() throws Exception {
        File site = _tmp.newFolder("site");
        Files.writeString(new File(site, "version.properties").toPath(), "version.full=" + VERSION + "\n");
        String name = "SenchaCmd-" + VERSION + "-linux-" + (PlatformUtil.is64bit() ? "amd64" : "i386") + ".sh";
        File dir = new File(site, VERSION + "/no-jre");
        dir.mkdirs();
        // Read relative to the working directory; each @VERSION@ placeholder becomes VERSION, so
        // the installed sencha.cfg can be checked for it.
        String installer = Files.readString(new File("stubs/upgrade/installer/install.sh").toPath()).replace("@VERSION@", VERSION);
        // The archive sits under <VERSION>/no-jre, is named after the script plus ".zip", and
        // holds one entry with the script's own name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(installer.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return site;
    }

    private static void upgrade(String... args) {
        SenchaRunner.run(new Arguments("upgrade").push(args));
    }

    @Test
    public void checkFindsTheVersionAndUpgradeRunsTheInstaller() throws Exception {
        // Skips rather than fails on other systems, because the archive built above is the Linux
        // one.
        assumeTrue(PlatformUtil.isLinux());
        String repo = site().toURI().toString();

        upgrade("-check", "-repository", repo);
        // -check may only report; the missing folder shows nothing was installed.
        assertFalse(_installed.exists());

        upgrade("-repository", repo);
        assertTrue(FileUtil.readFile(new File(_installed, "sencha.cfg")).contains("cmd.version=" + VERSION));
    }
}
