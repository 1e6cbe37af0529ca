/*
 * Computes file deltas for the app. The archive and delta output paths are stored on the context's
 * shared AppJsonBuilder, while the resource input path stays on this command and is passed to
 * buildFileDeltas in execute.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public class DeltasCommand extends BaseAppCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    private String _resourcePath;

    public DeltasCommand(CompileCommands commands) {
        super(commands);
    }

    @Required
    @Doc("sets the directory to look for input resources to calculate deltas")
    public void setResourcePath(String path) {
        _resourcePath = path;
    }

    @Required
    @Doc("sets the path to the archived versions directory")
    public void setArchivePath(String path) {
        // Goes through getAppJsonBuilder, so setting this option also creates the shared builder
        // if it does not exist yet.
        getAppJsonBuilder().setDeltaArchivePath(path);
    }

    @Required
    @Doc("sets the output path to the calculated file deltas")
    public void setDeltaPath(String path) {
        getAppJsonBuilder().setDeltaOutputPath(path);
    }

    public void execute() {
        AppJsonBuilder builder = getAppJsonBuilder();

        // The archive and output directories are made to exist before the deltas are built into
        // them.
        PathUtil.ensurePathExists(new File(builder.getDeltaArchivePath()), true);
        PathUtil.ensurePathExists(new File(builder.getDeltaOutputPath()), true);

        _logger.info("Generating file deltas to {}", builder.getDeltaOutputPath());
        builder.buildFileDeltas(_resourcePath);
    }
}
