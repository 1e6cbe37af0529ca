/*
 * Builds a theme stylesheet by running SassCommand three times into a temporary file and then
 * copying that file to the requested output. The first pass writes the current selection with
 * class-name variables and the app, theme and image-path variables. The second appends the etc and
 * vars sections for every class. The third restores the original selection and appends its rules.
 */
package com.sencha.command.compile;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.UUID;

public class ScssCommand extends BaseCompileCommand {
    private String _appName;
    private String _themeName;
    private String _imageSearchPath;
    private String _resourceMapBase;
    private String _outputFile;

    public ScssCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    private SassCommand createSassCommand() {
        return createSassCommand(false);
    }

    /**
     * Every pass shares these settings and the same temporary file; append is false only for the
     * first pass, so that pass starts the file fresh and later passes add to it.
     */
    private SassCommand createSassCommand(boolean append) {
        SassCommand sass = new SassCommand(getCompileCommands());
        sass.setForwardDepsOnly(true);
        sass.setOutputFile(getTmpOutputFile());
        sass.setAppend(append);
        sass.setConfiguration(getConfiguration());
        sass.overrideBuildEnvironment(getBuildEnvironment());
        sass.setSkipWatch(true);
        return sass;
    }

    public void execute() {
        SassCommand sass = createSassCommand();
        CompilerContext context = getCompileCommands().getContext();
        // Saves the current class selection under a random, unique name so it can be brought back
        // after includeAll widens it.
        SaveSet current = context.addSaveSet(UUID.randomUUID().toString());

        sass.setClassNameVars(true);
        sass.setVariable(StringUtil.formatString("$app-name: dynamic('%s')", getAppName()));
        sass.setVariable(StringUtil.formatString("$theme-name: dynamic('%s')", getThemeName()));
        sass.setVariable(StringUtil.formatString("$image-search-path: '%s'", getImageSearchPath()));
        sass.setResourceMapBase(getResourceMapBase());
        sass.execute();

        context.includeAll();
        sass = createSassCommand(true);
        sass.setEtc(true);
        sass.setVars(true);
        sass.execute();

        context.restore(current);
        sass = createSassCommand(true);
        sass.setRules(true);
        sass.execute();

        // The real output file is written only after all three passes have run; the temporary file
        // is removed afterwards.
        FileUtil.copyFile(new File(getTmpOutputFile()), new File(getOutputFile()));
        FileUtil.delete(getTmpOutputFile());
    }


    public String getAppName() {
        return _appName;
    }

    public void setAppName(String appName) {
        _appName = appName;
    }

    public String getThemeName() {
        return _themeName;
    }

    public void setThemeName(String themeName) {
        _themeName = themeName;
    }

    public String getImageSearchPath() {
        return _imageSearchPath;
    }

    public void setImageSearchPath(String imageSearchPath) {
        _imageSearchPath = imageSearchPath;
    }

    public String getResourceMapBase() {
        return _resourceMapBase;
    }

    public void setResourceMapBase(String resourceMapBase) {
        _resourceMapBase = resourceMapBase;
    }

    public String getOutputFile() {
        return _outputFile;
    }

    /**
     * Output path plus a suffix, e.g. "theme.css" becomes "theme.css.tmp".
     */
    public String getTmpOutputFile() {
        return _outputFile + ".tmp";
    }

    public void setOutputFile(String outputFile) {
        _outputFile = outputFile;
    }
}
