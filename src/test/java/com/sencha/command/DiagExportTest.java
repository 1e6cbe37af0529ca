/*
 * Runs "diag export" in a temporary workspace that holds workspace.json and a file under tmp/. It
 * then checks that the file survives and that the zip lists exactly diag.log and workspace.json.
 */
package com.sencha.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.util.FileUtil;

import java.io.File;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "diag export" zips a workspace's metadata and the settings it sees.
 */
public class DiagExportTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void zipsTheMetadataAndLeavesTmpAlone() throws Exception {
        File ws = _tmp.getRoot();
        FileUtil.writeFile(new File(ws, "workspace.json"), "{}");
        FileUtil.writeFile(new File(ws, "tmp/keep.txt"), "keep");
        SenchaRunner.run(new Arguments("-cwd", ws.getPath(), "diag", "export"));
        assertTrue(new File(ws, "tmp/keep.txt").isFile());
        TreeSet<String> names = new TreeSet<String>();
        try (ZipFile zip = new ZipFile(new File(ws, "sencha-diag.zip"))) {
            // Names go into a sorted set, so the comparison below does not depend on entry order;
            // the absence of tmp/keep.txt shows tmp/ was not zipped.
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertEquals("[diag.log, workspace.json]", names.toString());
    }
}
