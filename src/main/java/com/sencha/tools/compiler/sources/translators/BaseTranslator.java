/*
 * Base for translators that each belong to one class path entry. A translator decides whether a
 * path is a source it handles, maps the path to its JavaScript output path, and converts it. This
 * base computes paths relative to the entry, creates SourceFiles bound to the translator, and
 * reaches the build environment through entry, scope and compiler context.
 */
package com.sencha.tools.compiler.sources.translators;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public abstract class BaseTranslator {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private ClassPathEntry _entry;

    public BaseTranslator(ClassPathEntry entry) {
        _entry = entry;
    }


    public ClassPathEntry getEntry() {
        return _entry;
    }

    public String getEntryPath() {
        return _entry.getPath();
    }

    public abstract boolean isSourceFile(String filePath);

    public abstract String getJsFilePath(String filePath);

    public abstract void convertToJs(String filePath);

    /**
     * Example: entry /app with file /app/view/Main.view.json gives /view/Main.view.json, which is
     * normalized and then loses its leading separator, yielding view/Main.view.json. The prefix is
     * tested before normalization, and when it does not match the whole path is kept.
     */
    protected String getSubPath(String filePath) {
        String subPath = filePath;
        String entryPath = getEntryPath();
        if (filePath.startsWith(entryPath)) {
            // only the leading entry path is removed.
            subPath = filePath.substring(entryPath.length());
        }
        subPath = PathUtil.normalizePathCharacters(subPath);
        // At most one leading separator is removed.
        if (subPath.startsWith(File.separator)) {
            subPath = subPath.substring(1);
        }

        return subPath;
    }

    public SourceFile createSourceFile(String filePath) {
        _logger.debug("Creating SourceFile for path {}", filePath);
        // The translator itself is handed to the new SourceFile, along with the entry.
        return new SourceFile(new File(filePath), getEntry(), this);
    }

    public BuildEnvironment getBuildEnvironment() {
        return getEntry().getScope().getCompilerContext().getBuildEnvironment();
    }
}
