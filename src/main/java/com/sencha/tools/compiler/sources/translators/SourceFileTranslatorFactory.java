/*
 * Chooses a translator by file suffix, creating a new one bound to this factory's entry on every
 * call.
 */
package com.sencha.tools.compiler.sources.translators;

import com.sencha.tools.compiler.sources.ClassPathEntry;

public class SourceFileTranslatorFactory {
    private ClassPathEntry _entry;

    public SourceFileTranslatorFactory(ClassPathEntry entry) {
        this._entry = entry;
    }

    public BaseTranslator getTranslator(String path) {
        // Paths ending in anything other than .js or .view.json get null.
        if (path.endsWith(".js")) {
            return new JsTranslator(_entry);
        } else if (path.endsWith(".view.json")) {
            return new JsonViewTranslator(_entry);
        }

        return null;
    }
}
