/*
 * Runs the bundled phantomjs executable, always adding --proxy-type=none and, when debug logging
 * or the debug flag is on, --debug=true before the caller's arguments.
 */
package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PhantomJsRunner extends BaseExternalCommandRunner {

    @Override
    public ExternalProcess spawn(String[] args, String workingDirectory, Map<String, Object> environs) {
        List<String> cmd = new java.util.ArrayList<String>();

        if (_logger.isDebugEnabled() || isDebug() ){
            cmd.add("--debug=true");
        }
        cmd.add("--proxy-type=none");
        java.util.Collections.addAll(cmd, args);

        // Because run delegates to spawn, these same options also apply to blocking runs.
        return super.spawn(cmd.toArray(new String[cmd.size()]), workingDirectory, environs);
    }

    @Override
    protected String getCommandName(){
        return "phantomjs";
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    public boolean isDebug() { return _debug;}
    public void setDebug(boolean debug) { _debug=debug;}

    private boolean _debug = false;
}
