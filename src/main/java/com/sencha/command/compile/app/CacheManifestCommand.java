/*
 * Generates the app's cache manifest through the shared AppJsonBuilder held on the compiler
 * context.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;

import org.slf4j.Logger;

public class CacheManifestCommand extends BaseAppCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    public CacheManifestCommand(CompileCommands commands) {
        super(commands);
    }

    @Required
    @Doc("sets the path to the output cache manifest file")
    public void setCacheManifestPath(String path) {
        // Stores the path on the context's shared builder, creating that builder through the base
        // helper if none exists yet, so execute later reads the same value.
        getAppJsonBuilder().setCacheManifestPath(path);
    }

    public void execute() {
        AppJsonBuilder builder = getAppJsonBuilder();

        _logger.info("generating cache manifest to {}", builder.getCacheManifestPath());
        builder.buildCacheManifest();
    }
}
