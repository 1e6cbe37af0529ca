/*
 * Starts a watch that reruns the configured trigger targets through the compiler held by a
 * CompileToken project reference. It puts the token in watch mode and registers a WatchContext
 * with the shared WatchManager. It then either runs the context on the current thread, or starts
 * it in the background while the console waits for ctrl+D. In both cases the context is removed
 * from the manager once watching ends.
 */
package com.sencha.ant;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.watch.WatchContext;
import com.sencha.command.compile.watch.WatchManager;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.taskdefs.Ant;
import org.slf4j.Logger;

public class WatchTask extends BaseAntTask
    {
    public final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Returns the fixed property name skip.web.start, not a value set on the task.
     */
    public String getSkipWebStartId()
        {
        return _skipWebStart;
        }

    public void setCompilerRef(String compilerRef)
        {
        _compilerRef = compilerRef;
        }

    public void setWatcherRef(String watcherRef)
        {
        _watcherRef = watcherRef;
        }

    public void setTargets(String targets)
        {
        _targets = targets;
        }

    @Override
    protected void doExecute()
        {
        getProject();
        final CompileTask.CompileToken token = getCompileToken();
        final CompileCommands commands = getCompiler();

        token.setWatchMode(true);

        // The instance initializer wires this task, the token, the target list and the compiler
        // into the context before it is registered with the manager.
        WatchContext context = new WatchContext()
            {
                {
                setWatchTask(WatchTask.this);
                setCompileToken(token);
                setTriggerTargets(WatchTask.this._targets);
                setCompileCommands(commands);
                }
            };
        final WatchManager manager = WatchManager.getInstance();
        manager.addWatchContext(context);

        // Without a watcher reference, run blocks this thread for the whole watch, and stdin is
        // never read.
        if (StringUtil.isNullOrEmpty(_watcherRef))
            {
            try
                {
                _logger.info("Waiting for changes...");
                context.run();
                }
            finally
                {
                manager.removeWatchContext(context);
                }
            }
        else
            {
            try
                {
                _logger.info(StringUtil.join(new String[] {"", "Beginning watch process, press ctrl+D to exit.", ""}, StringUtil.NewLine));
                _logger.info("Waiting for changes...");
                context.start();

                int code = 0;
                // Reads stdin until byte 4, the EOT sent by ctrl+D.
                while ((code = System.in.read()) != 4) // EOT ctrl+D
                    {
                    if (code == -1)
                        {
                        // stdin is closed (no terminal): watch on until the process is stopped
                        _logger.info("Standard input is closed; watching until the process is stopped.");
                        // A thread joining itself waits until it is interrupted, so the loop does
                        // not spin on repeated end-of-stream reads.
                        Thread.currentThread().join();
                        }
                    }
                System.in.read(); // read the return
                }
            catch (Exception ex)
                {
                // An InterruptedException from the join lands here and is rethrown, but only after
                // the finally block has stopped the context.
                throw BasicException.raise(ex);
                }
            finally
                {
                // The context is stopped before it leaves the manager, and watch mode is then
                // turned off on the token, which is looked up again by reference.
                context.stop();
                manager.removeWatchContext(context);
                getCompileToken().setWatchMode(false);
                }
            }
        _logger.debug("Watch Task Complete!!");
        }

    /**
     * Looks the token up on every call, so a missing reference yields null.
     */
    private CompileTask.CompileToken getCompileToken()
        {
        return (CompileTask.CompileToken) this.getProject().getReference(_compilerRef);
        }

    private CompileCommands getCompiler()
        {
        return getCompileToken().getCompiler();
        }

    public String getWebServerRefId()
        {
        return _webServerRefId;
        }

    public void setWebServerRefId(String webServerRefId)
        {
        _webServerRefId = webServerRefId;
        }

    private String _compilerRef;
    private String _targets;
    private AntScript _script;
    private Ant _antTask;
    private String _watcherRef;
    private String _webServerRefId;
    private static String _skipWebStart = "skip.web.start";
    }
