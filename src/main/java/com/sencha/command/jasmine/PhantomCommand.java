/*
 * Runs a script under PhantomJS through PhantomJsRunner and reports a failing run as a failure of
 * the jasmine tests.
 */
package com.sencha.command.jasmine;

import com.sencha.cli.Command;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class PhantomCommand extends Command
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _script;

    public PhantomCommand()
    {
    }

    public void setScript(String scriptFile)
    {
        _script = scriptFile;
    }

    public void execute(String... args)
    {
        PhantomJsRunner runner = new PhantomJsRunner();
        ExternalProcess proc = null;
        try
        {
            String currDir = new File(".").getCanonicalPath();
            List<String> command = new ArrayList<String>();
            // The script path goes first, with backslashes turned into forward slashes, so
            // "a\b.js" becomes "a/b.js"; the caller's arguments follow it unchanged.
            command.add(_script.replace("\\", "/"));
            Collections.addAll(command, args);
            String[] cmd = command.toArray(new String[command.size()]);
            // The process runs in the canonical form of the current directory; any exception
            // thrown while building or starting the command is rethrown wrapped in BasicException.
            proc = runner.run(cmd, currDir);
        }
        catch(Exception e)
        {
            throw new BasicException(e).raise();
        }
        // Only exit codes above zero count as failure, and the error carries both the code and the
        // captured output.
        if (proc != null && proc.getExitCode() > 0)
        {
            throw new ExProcess("Failed executing jasmine tests : {0}\n{1}", proc.getExitCode(), proc.getOutput()).raise();
        }
    }
}
