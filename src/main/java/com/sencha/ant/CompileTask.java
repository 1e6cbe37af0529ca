package com.sencha.ant;

import com.sencha.command.Sencha;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.slf4j.Logger;

/**
 * Provides a wrapper between Ant and the sencha compile command.
 *
 */
public class CompileTask extends BaseAntTask
{
  ////////////////////////////////////// Public properties

  /**
   * Sets a namespace (think variable name) used to hold a reference to the Sencha
   * sub-task, so that it can be called multiple times during the build.
   */
  public void setRefId(String refid)
  {
    _refid = refid;
  }

  /**
   * Only executes this task if the refId namespace is not defined.
   * This prevents the task from being executed more than once if it's inside a target as multiple
   * targets might depend on that task. If this is not what you're looking for then just don't use
   * it...
   */
  public void setInitOnly(boolean initOnly)
  {
    _initOnly = initOnly;
  }

  ///////////////////// Ant Task overrides

  @Override
  public void execute()
  {
    // an init-only task is skipped once the reference exists
    if(_initOnly && getProject().getReference(_refid) != null)
    {
      // Any non-null reference under refId counts as already initialized.
      return;
    }

    super.execute();
  }

  /**
   * Provides the 'addText' function for this task so that the
   * configured compile command can be set using an XML fragment.
   * @param text
   */
  public void addText(String text)
  {
    // Empty fragments are dropped and the rest accumulate in order. Properties are expanded only
    // when getText is called.
    if (!StringUtil.isNullOrEmpty(text))
    {
      _text.append(text);
    }
  }

  public String getText()
  {
    String result = getProject().replaceProperties(_text.toString());

    return result;
  }

  //////////////////////////////////////

  public void setDir(String dir)
  {
    _dir = dir;
  }

  public void setInheritAll(boolean enable)
  {
    _inheritAll = enable;
  }

  /**
   * This is the core call to execute the requested sencha command.
   */
  @Override
  protected void doExecute()
  {
    final Project proj = getProject();

    // don't re-create it if its already declared
    Object ref = proj.getReference(_refid);

    final CompileToken newToken;
    final CompileToken token;

    // A token is reused only when the reference holds a CompileToken. Any other value, such as the
    // 0 left by cleanup, is replaced by a fresh token.
    if (ref != null && ref instanceof CompileToken)
    {
      token = (CompileToken) proj.getReference(_refid);
    }
    else
    {
      token = new CompileToken();
      newToken = token;

      proj.addReference(_refid, token);

      // The listener is registered once per new token. Only the end of the whole build destroys
      // the token; a finished sub-build leaves it alive.
      proj.addBuildListener(new SubBuildListener()
      {
        private void cleanup(boolean done)
        {
          if (done)
          {
            _logger.debug("Triggering build cleanup");

            newToken.destroy();
            // Overwriting the reference with 0 makes the next compile task under this refId create
            // a new token.
            proj.addReference(_refid, 0);

            _logger.debug("Build cleanup complete");
          }
        }

        @Override
        public void buildStarted(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void buildFinished(BuildEvent be)
        {
          cleanup(true);
        }

        @Override
        public void targetStarted(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void targetFinished(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void taskStarted(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void taskFinished(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void messageLogged(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void subBuildStarted(BuildEvent be)
        {
          // nothing to do
        }

        @Override
        public void subBuildFinished(BuildEvent be)
        {
          cleanup(false);
        }
      });
    }

    // An init-only task only queues its command. The command is dispatched later, before the first
    // regular command on this token.
    if(_initOnly)
    {
      token.dispatchInit(getText());
    }
    else
    {
      token.dispatchCommand(getText());
    }
  }

  ////////////////////////////////////// Private member data

  /**
   * This allows for the same sencha command to be run multiple times in a single build,
   * while reusing some of the same command logic.
   */
  public class CompileToken
  {
    public void setInitialized(boolean initialized)
    {
      _initialized = initialized;
    }

    public CompileCommands getCompiler()
    {
      // The compiler is created lazily from the dir and inheritAll of the task that created this
      // token. Later tasks sharing the refId cannot change them.
      if(_compiler == null)
      {
        _sencha = getSencha(_dir, _inheritAll);
        _compiler = _sencha.createCompile();
        _compiler.attach(_sencha, "compile");
      }

      return _compiler;
    }

    public void dispatchInit(String command)
    {
      _initCommands.add(command);
    }

    public void initialize()
    {
      // Queued init commands run once, in HashSet order, with duplicates collapsed. Commands
      // queued after initialization are never dispatched, and setInitialized(true) skips them
      // altogether.
      if(!_initialized)
      {
        CompileCommands commands = getCompiler();

        for(String initCmd : _initCommands)
        {
          commands.dispatch(formatSenchaCmdArgs(initCmd));
        }

        _initialized = true;
      }
    }

    public void dispatchCommand(String command)
    {
      initialize();

      getCompiler().dispatch(formatSenchaCmdArgs(command));
    }

    public void dispatchArgs(String ... args)
    {
      // Each argument goes on its own line, with StringUtil.NewLine between the arguments and
      // after the last one.
      dispatchCommand(StringUtil.join(args, StringUtil.NewLine) + StringUtil.NewLine);
    }

    public void destroy()
    {
      // In watch mode the compiler and its temp directory are kept. Otherwise, if no compiler
      // exists yet, getCompiler builds one here only to delete it.
      if(!_watchMode)
      {
        CompileCommands compiler = getCompiler();
        compiler.deleteTempDir();
        compiler.destroy();
      }
    }

    public void setWatchMode(boolean enable)
    {
      _watchMode = enable;
    }

    public boolean getWatchMode()
    {
      return _watchMode;
    }

    private Sencha _sencha;
    private Set<String> _initCommands = new HashSet<String>();
    private CompileCommands _compiler;
    private boolean _initialized;

    private boolean _watchMode;
  }

  private static final Logger _logger = SenchaLogManager.getLogger();

  private String _refid;
  private boolean _initOnly;
  private StringBuilder _text = new StringBuilder();
  private String _dir;
  private boolean _inheritAll = true;
}
