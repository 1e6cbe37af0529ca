/*
 * Runs the ext-precache command-line script from the tool's bundled node_modules through a
 * NodeRunner and blocks until node exits.
 */
package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ExtPrecacheRunner {

    public void setStreamOutput(boolean enable) {_runner.setStreamOutput(enable);}
    public boolean getStreamOutput() { return _runner.getStreamOutput(); }

    public ExternalProcess run(List<String> args) {
        String script = PathUtil.join(Locator.getBaseDir(), "js", "node_modules", "ext-precache", "cli.js");
        File cwd;
        // Without a configured base directory, the script's own folder becomes the working
        // directory.
        if (StringUtil.isNullOrEmpty(_baseDir)) {
            cwd = new File(script).getParentFile();
        }
        else {
            cwd = new File(_baseDir);
        }

        // The copy exists because args is reassigned below, so the anonymous list initializer
        // cannot capture it; args must not be null.
        List<String> finalArgs = args;
        args = new ArrayList<String>() {{
            add(script);
            addAll(finalArgs);
        }};

        // The script path comes first so node treats it as the program, with the caller's
        // arguments after it.
        return _runner.run(args.toArray(new String[args.size()]), cwd.getAbsolutePath(), null);
    }

    public String getBaseDir() { return _baseDir; }
    public void setBaseDir(String baseDir) { _baseDir = baseDir; }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private NodeRunner _runner = new NodeRunner();
    private String _baseDir;
}
