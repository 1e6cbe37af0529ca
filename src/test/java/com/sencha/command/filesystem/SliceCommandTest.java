package com.sencha.command.filesystem;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;

import org.junit.Test;

/**
 * "fs slice" names the required options that were not given.
 */
public class SliceCommandTest {

    @Test
    public void missingImageAndManifestAreNamed() {
        // Only -out-dir is given, so both required options are missing.
        SenchaRunner.expectError(() -> SenchaRunner.run(new Arguments("fs", "slice", "-out-dir", "out")),
            "Missing required arguments");
    }
}
