/*
 * Shared base for commands that write generated app text to one output file. Subclasses load the
 * app manifest through getAppManifest, build their text and pass it to writeContent. writeContent
 * wraps the text in the template and either appends to or overwrites the file named by the output
 * path.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.AppManifest;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public abstract class BaseAppOutputCommand extends BaseAppCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Protected, so subclasses may read it directly; null or empty means the build environment
     * directory is used instead.
     */
    protected String _basePath;

    private String _template;
    private String _outputPath;
    private boolean _append;
    private boolean _ignoreDisabledFiles;

    public BaseAppOutputCommand(CompileCommands commands) {
        super(commands);
        // The default template is the single placeholder "{0}", and disabled files are left out of
        // manifests unless setIgnoreDisabledFiles(false) is called.
        _template = "{0}";
        _ignoreDisabledFiles = true;
    }

    @Required
    @Doc("Sets the path to the output file.")
    public void setOutputPath(String path) {
        _outputPath = path;
    }

    public String getOutputPath() {
        return _outputPath;
    }

    @Doc("Sets the template to use to generate the text.")
    public void setTpl(String tpl) {
        _template = tpl;
    }

    public String getTpl() {
        return _template;
    }

    public String getBasePath() {
        return _basePath;
    }

    public void setBasePath(String basePath) {
        _basePath = basePath;
    }

    @Doc("Controls append / overwrite behavior to the specified output file.")
    public void setAppend(boolean enable) {
        _append = enable;
    }

    public boolean getAppend() {
        return _append;
    }

    public boolean getIgnoreDisabledFiles() {
        return _ignoreDisabledFiles;
    }

    @Doc("causes disabled js files to be excluded from generated metadata")
    public void setIgnoreDisabledFiles(boolean ignoreDisabledFiles) {
        _ignoreDisabledFiles = ignoreDisabledFiles;
    }

    protected AppManifest getAppManifest(BuildEnvironment be) {
        CompilerContext context = getCompileCommands().getContext();
        String baseDir = _basePath;

        // Fallback when no base path was set: e.g. a _basePath of "" makes be.getDirectory() the
        // manifest root.
        if (StringUtil.isNullOrEmpty(baseDir)) {
            baseDir = be.getDirectory();
        }

        AppManifest manifest = AppManifest.load(context, baseDir, getIgnoreDisabledFiles());

        return manifest;
    }

    protected String getOutputDirectory() {
        String outputFile = getOutputPath();
        // Parent of the canonical output file, e.g. the output path "build/app.js" yields the
        // absolute build directory.
        String outputDirectory = PathUtil.getCanonicalFile(outputFile).getParent();
        return outputDirectory;
    }

    protected void writeContent(String content) {
        String outputFile = PathUtil.normalizePathCharacters(getOutputPath());

        String templateContent = content;

        // A null or empty template writes the content unchanged instead of formatting it.
        if (!StringUtil.isNullOrEmpty(getTpl())) {
            templateContent = StringUtil.formatTemplate(getTpl(), content);
        }

        // Append mode adds to an existing file, so repeated runs build up content; otherwise the
        // file is written anew.
        if (getAppend()) {
            _logger.info("Appending content to {}", outputFile);
            FileUtil.appendFile(outputFile, templateContent);
        } else {
            _logger.info("Writing content to {}", outputFile);
            FileUtil.writeFile(outputFile, templateContent);
        }
    }
}
