/*
 * Applies version stamps to the JSON resource entries held by the app builder, using the required
 * resource path as the directory from which deltas are computed.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;

import org.slf4j.Logger;

public class VersionStampCommand extends BaseAppCompileCommand {
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Passed unchanged to applyVersionStamps when execute runs.
     */
    private String _resourcePath;
    
    @Required
    @Doc("sets the directory to look for input resources to calculate deltas")
    public void setResourcePath(String path) {
        _resourcePath = path;
    }

    public VersionStampCommand(CompileCommands commands) {
        super(commands);
    }

    public void execute() {
        AppJsonBuilder builder = getAppJsonBuilder();
        _logger.info("Applying version stamps to json resource entries");
        builder.applyVersionStamps(_resourcePath);        
    }    
}
