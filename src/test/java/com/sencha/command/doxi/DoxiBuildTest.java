package com.sencha.command.doxi;

import com.sencha.exceptions.ExNotFound;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs "doxi build" on a project file that is not there (DoxiRecognizerTest builds real ones).
 */
public class DoxiBuildTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The temp folder is empty, so the project file never exists and execute must throw
     * ExNotFound.
     */
    @Test(expected = ExNotFound.class)
    public void missingProjectFile() {
        DoxiBuildCommand cmd = new DoxiBuildCommand();
        cmd.setProject(new File(_tmp.getRoot(), "project.doxi.json").getPath());
        cmd.execute();
    }
}
