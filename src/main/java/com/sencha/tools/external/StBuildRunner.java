/*
 * Names the stbuild executable but refuses to run it.
 */
package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;

import java.util.Map;

import org.slf4j.Logger;

public class StBuildRunner extends BaseExternalCommandRunner {

    @Override
    protected String getCommandName() {
        return "stbuild";
    }

    @Override
    public ExternalProcess run(String[] args, String workingDirectory, Map<String, Object> params) {
        String message = "STBuild is no longer supported in Cmd 5. Please use the cordova or phonegap packager for device packaging.";
        throw new UnsupportedOperationException(message);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
