/*
 * Runs a rebuild when a watch fires. processTriggerAction brackets an Ant call of init plus the
 * context's trigger targets with startBuild/stopBuild and a web server lock, and it counts
 * failures on the context instead of throwing. getCallTask builds that call from the watch task's
 * project and forwards only those listed properties that are set.
 */
package com.sencha.command.compile.watch;

import com.sencha.ant.AntScript;
import com.sencha.ant.CallTask;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.Property;
import org.slf4j.Logger;

public class RebuildTrigger extends BasicWatchTrigger {
  private static final Logger _logger = SenchaLogManager.getLogger();
  /**
   * Only these project properties reach the rebuild, since the call does not inherit all
   * properties.
   */
  private String[] _allowedProperies = new String[] {"cmd.dir", "build.environment", "app.watch.enabled"};

  public RebuildTrigger() {
    super();
  }

  @Override
  public boolean processTriggerAction(WatchContext context) {
    DateFormat sdf = new SimpleDateFormat("hh:mm:ss aaa");
    // startBuild before the work and stopBuild after it let waiters in WatchContext track the
    // build. stopBuild still runs after a failure because the exception is caught.
    context.startBuild();
    java.util.Date start = new Date();


    _logger.info("-----------------------");
    _logger.debug("running watch task targets : {}", context.getTriggerTargets());

    try{
      // The web server is blocked while the targets run and is unblocked in finally, even when the
      // build throws.
      context.lockWebServer();
      CallTask task = getCallTask(context);
      task.execute();
    } catch (Exception ex){
      // Failures are counted and logged rather than rethrown, so the watch keeps going; the stack
      // trace is logged only when debug logging is on.
      context.addFailure();
      _logger.error("Error during rebuild : {}", ex.getMessage());
      if (_logger.isDebugEnabled()){
        _logger.error(BasicException.stringify(ex));
      }
    }
    finally{
      context.unlockWebServer();
    }

    java.util.Date complete = new java.util.Date();

    // Elapsed time is in whole seconds by integer division, so 2500 ms reports 2.
    _logger.info("Refresh complete in {} sec. at {}", (complete.getTime() - start.getTime()) / 1000, sdf.format(complete));
    _logger.info("-----------------------");
    _logger.info("Waiting for changes...");

    context.stopBuild();

    // Always returns false, unlike the base trigger's true.
    return false;
  }

  private CallTask getCallTask  (WatchContext context){

    Project project = context.getWatchTask().getProject();

    CallTask call = new CallTask();
    call.setProject(project);
    // References are shared with the called targets but properties are not, except those forwarded
    // as params below.
    call.setInheritRefs(true);
    call.setInheritAll(false);
    for(String property : _allowedProperies) {
      if (project.getProperties().containsKey(property)){
        Property param = call.createParam();
        param.setName(property);
        param.setValue(project.getProperty(property));
      }
    }
    // init always runs first. The trigger targets are a comma separated list, so "sass,refresh"
    // gives "init,sass,refresh".
    call.setTarget("init," + context.getTriggerTargets());

    return call;
  }

  private Ant getAntTask  (WatchContext context){

    Project project = context.getWatchTask().getProject();

    Ant ant = new Ant();
    ant.setProject(project);
    ant.setInheritRefs(true);
    ant.setInheritAll(false);
    for(String property : _allowedProperies) {
      if (project.getProperties().containsKey(property)){
        Property param = ant.createProperty();
        param.setName(property);
        param.setValue(project.getProperty(property));
      }
    }

    for(Ant.TargetElement el : CallTask.getTargetElements(context.getTriggerTargets())) {
      ant.addConfiguredTarget(el);
    }

    return ant;
  }

  private AntScript getAntScript (WatchContext context){

    AntScript script = new AntScript();
    script = new AntScript();
    Project project = context.getWatchTask().getProject();
    script.load(new File(project.getBaseDir(), "build.xml"));
    script.loadSenchaCmd();

    Map<String, Object> params = new HashMap<String, Object>();
    for(String prop : _allowedProperies){
      // Every listed property is put into the map, with a null value when the project does not
      // define it.
      params.put(prop, project.getProperty(prop));
    }

    script.apply(params);

    script.apply(context.getCompileCommands().getConfiguration());

    return script;
  }

}
