// STAND-IN for the documentation library's recognizer: a hook that sees each source file.
package com.sencha.doxi.processor;

import com.sencha.doxi.Builder;

import java.io.File;

/**
 * STAND-IN: finds things in a source file and adds comments for them to its builder.
 */
public interface Recognizer {

    void setBuilder(Builder builder);

    void beforeFile(File file, String content, String[] lines);
}
