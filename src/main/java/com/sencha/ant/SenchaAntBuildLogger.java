/*
 * Ant build logger that sends Ant's output and error streams into the application's slf4j logger.
 * For a fixed set of task names, it also changes that logger's java.util.logging level while the
 * task runs. taskStarted saves the current level on a stack and applies the task's level before
 * the parent logs the start. taskFinished lets the parent log first, then pops and restores the
 * saved level, so starts and finishes of listed tasks must pair up in nested order.
 */
package com.sencha.ant;

import com.sencha.logging.LoggerErrorStream;
import com.sencha.logging.LoggerInfoStream;
import com.sencha.logging.SenchaLogManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Task;
import org.slf4j.Logger;

public class SenchaAntBuildLogger extends DefaultLogger{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Tasks that run with the logger at INFO, so their INFO output appears even when the logger
     * was set to a higher level.
     */
    private Map<String, Level> _taskLevels = new HashMap<String, Level>(){{
        put("exec", Level.INFO);
        put("shellscript", Level.INFO);
        put("x-shell", Level.INFO);
        put("echoproperties", Level.INFO);
        put("x-compress-css", Level.INFO);
    }};

    private Stack<Level> _levelStack = new Stack<Level>();
    
    public SenchaAntBuildLogger() {
        OutputStream outStream =
            new LoggerInfoStream(_logger, null);
        
        setOutputPrintStream(new PrintStream(outStream));
        // Unless debug or trace logging is on, error output passes through the call-stack filter;
        // at debug or trace it is logged unfiltered.
        OutputStream errStream = (!SenchaLogManager.isLogLevelDebug() && !SenchaLogManager.isLogLevelTrace()) ?
            new LoggerErrorStream(_logger, new AntScript.CallStackFilter()) :
            new LoggerErrorStream(_logger, null);
        setErrorPrintStream(new PrintStream(errStream));
    }

    @Override
    public void taskStarted(BuildEvent ev) {
        //apply the configured logging level for selected tasks
        incrementLogging(ev);
        super.taskStarted(ev);
    }

    @Override
    public void taskFinished(BuildEvent ev) {
        super.taskFinished(ev);
        decrementLogging(ev);
    }

    private String getTaskName(BuildEvent ev) {
        Task t = ev.getTask();
        // Events with no task give a null name, which matches no entry, so the logging level stays
        // as it is.
        return t == null ? null : t.getTaskName();
    }

    private void incrementLogging(BuildEvent be) {
        String taskName = getTaskName(be);
        if(_taskLevels.containsKey(taskName)){
            Level lvl = _taskLevels.get(taskName);
            // The java.util.logging logger with the slf4j logger's name is adjusted; its previous
            // level may be null, and that null is what gets restored.
            java.util.logging.Logger thisLogger = LogManager.getLogManager().getLogger(_logger.getName());
            //save the current level so that we can pop back to it
            _levelStack.push(thisLogger.getLevel());
            //set the logging level to the task level
            thisLogger.setLevel(lvl);
        }
    }

    private void decrementLogging(BuildEvent be) {
        String taskName = getTaskName(be);
        if(_taskLevels.containsKey(taskName)){
            //pop the previous level
            Level lvl = _levelStack.pop();
            java.util.logging.Logger thisLogger = LogManager.getLogManager().getLogger(_logger.getName());
            //set the logging back to the previous level
            thisLogger.setLevel(lvl);
        }
    }
}
