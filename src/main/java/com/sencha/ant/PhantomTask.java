/*
 * Ant task that runs a PhantomJS script with nested arg values and reports the result. doExecute
 * builds the command as the script path followed by each arg in declaration order and runs it in
 * the working directory. It logs the captured output on request and turns a failing exit code into
 * a build failure unless continueOnError is set.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PhantomTask extends BaseAntTask
{
    public void setDisplayOutput(boolean enable)
    {
        _displayOutput = enable;
    }

    public boolean getDisplayOutput()
    {
        return _displayOutput;
    }

    public void setScript(String name)
    {
        _script = name;
    }

    public void setWorkDir(String dir)
    {
        _workingDirectory = dir;
    }

    public void setContinueOnError(boolean enable)
    {
        _continueOnError = enable;
    }

    public class Arg
    {
        public String getValue()
        {
            return _value;
        }

        public void setValue(String val)
        {
            _value = val;
        }

        private String _value;
    }

    private List<Arg> _args = new ArrayList<Arg>();
    public Arg createArg()
    {
        Arg a = new Arg();
        _args.add(a);
        return a;
    }

    @Override
    public void doExecute()
    {
        PhantomJsRunner runner = new PhantomJsRunner();
        ExternalProcess proc = null;
        // Without workDir, the process runs in the absolute path of the JVM's current directory.
        String currDir = new File(".").getAbsolutePath();
        if (!StringUtil.isNullOrEmpty(_workingDirectory))
        {
            currDir = _workingDirectory;
        }

        // Backslashes in the script path become forward slashes before it leads the argument list,
        // so C:\tests\run.js becomes C:/tests/run.js.
        List<String> command = new ArrayList<String>();

        // Place the command/script at the front of the list
        command.add(_script.replace("\\", "/"));

        for (Arg arg : _args) {
            command.add(arg.getValue());
        }

        String[] cmd = command.toArray(new String[command.size()]);
        proc = runner.run(cmd, currDir);

        // Display the process output if requested
        if ( _displayOutput )
        {
            _logger.info(StringUtil.formatString("\n%s", proc.getOutput()));
        }

        // A non-zero exit code means the run failed
        if (proc.getExitCode() > 0)
        {
            // Only an exit code above zero counts as failure. Output is logged at most once: at
            // info level when displayOutput is on, otherwise at error level here.
            _logger.error("Phantom exited with non-zero code : {}", proc.getExitCode());
            if (! _displayOutput )
            {
                // Dump to see what the error was
                _logger.error(proc.getOutput());
            }

            if (!_continueOnError)
            {
                // With continueOnError set, the failure is only logged and the build goes on.
                throw new ExProcess("Failed executing jasmine tests : {0}", proc.getExitCode()).raise();
            }
        }
    }

    private String _script;
    private String _workingDirectory;
    private boolean _displayOutput = false;
    private boolean _continueOnError = false;

    private static final Logger _logger = SenchaLogManager.getLogger();
}
