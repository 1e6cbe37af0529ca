/*
 * Runs the bundled node executable; when debug is on, spawn and every run overload put --debug-brk
 * and --inspect ahead of the caller's arguments, before the script path.
 */
package com.sencha.tools.external;

import com.sencha.core.util.Arrays;
import com.sencha.util.ExternalProcess;

import java.util.Map;

public class NodeRunner extends BaseExternalCommandRunner{

    @Override
    public ExternalProcess spawn(String[] args, String workingDirectory, Map<String, Object> environs) {
        if( isDebug() ) {
            args = Arrays.concat(new String[]{"--debug-brk", "--inspect"}, args);
        }
        return super.spawn(args, workingDirectory, environs);
    }

    @Override
    protected String getCommandName() { return "node"; }

    public boolean isDebug() { return _debug;}
    public void setDebug(boolean debug) { _debug=debug;}

    private boolean _debug = false;
}
