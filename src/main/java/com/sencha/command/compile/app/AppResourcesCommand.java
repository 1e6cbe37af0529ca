/*
 * Copies the resources referenced by the app's page model into a target directory and registers
 * the resulting watch paths with the shared compile commands. It reads the app builder already
 * stored on the compiler context instead of going through the base helper, so an earlier command
 * must have set it. The output path and the compression and force flags come from setters.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.util.PathUtil;

import java.util.Collection;

import org.slf4j.Logger;

public class AppResourcesCommand extends BaseAppCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    private String _outputPath;
    private boolean _compress;
    private boolean _forceCopy;

    public AppResourcesCommand(CompileCommands commands) {
        super(commands);

        // Copying is forced by default; setForce(false) turns it off.
        _forceCopy = true;
    }

    @Required
    @Doc("sets the target path for copying resources")
    public void setOutputPath(String path) {
        _outputPath = path;
    }

    @Doc("enables compression of resources referenced in app.json")
    public void setCompress(boolean enable) {
        _compress = enable;
    }

    public boolean getCompress() {
        return _compress;
    }

    public void setForce(boolean enable) {
        _forceCopy = enable;
    }

    public boolean getForce() {
        return _forceCopy;
    }

    public void execute() {
        CompileCommands commands = getCompileCommands();
        CompilerContext context = commands.getContext();
        AppJsonBuilder builder = context.getAppJsonBuilder();

        // Canonicalized so the log line and the copy both use the same absolute form of the
        // target.
        String outPath = PathUtil.getCanonicalPath(_outputPath);

        _logger.info("Copying page resources to {}", outPath);

        PageModelBuilder pageBuilder = builder.getBuilder();
        Collection<String> watchPaths = pageBuilder.copyResourcesToOutputDirectory(outPath, _compress, getForce());

        // Each path returned by the copy is registered so that later watching covers it.
        for (String path : watchPaths) {
            commands.registerResourcePath(path);
        }
    }
}
