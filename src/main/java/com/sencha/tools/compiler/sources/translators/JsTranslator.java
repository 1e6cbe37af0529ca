/*
 * Identity translator for plain JavaScript: it accepts every path, maps each path to itself, and
 * its conversion does nothing.
 */
package com.sencha.tools.compiler.sources.translators;

import com.sencha.tools.compiler.sources.ClassPathEntry;

public class JsTranslator extends BaseTranslator {

    public JsTranslator(ClassPathEntry entry) {
        super(entry);
    }

    @Override
    public boolean isSourceFile(String filePath) {
        return true;
    }

    @Override
    public void convertToJs(String filePath) {

    }

    @Override
    public String getJsFilePath(String filePath) {
        return filePath;
    }
}
