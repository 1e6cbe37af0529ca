package com.sencha.tools.page;

/**
 * How the files of a "resources" entry are copied to the build output. An entry without a mode
 * (null) is copied the standard way, by the includes, excludes and outputs of the build.
 */
public enum CopyMode {
    /**
     * The entry's path is kept relative to the directory of the model's JSON file, so the files
     * land at the same relative place in the output.
     */
    Relative
}
