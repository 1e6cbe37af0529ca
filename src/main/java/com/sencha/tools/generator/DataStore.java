/*
 * Records the source and parameters that produced each generated file, and can regenerate an
 * earlier version.
 */
package com.sencha.tools.generator;

import java.io.File;
import java.util.Map;

public interface DataStore {

    Entry get(File target, Generator.SourceFile source, Map<String,Object> parameters);
    void save();

    interface Entry {
        boolean restoreTo(File baseFile);
    }
}
