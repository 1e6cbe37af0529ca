/*
 * Shared state for one watch session, used across threads as a monitor. Build start and completion
 * counters, guarded by the object's lock, let waitForStart and waitForComplete block until a build
 * begins or finishes, while startBuild and stopBuild wake them with notifyAll. It also carries the
 * watch task, compile commands and trigger targets that triggers read, and it passes the compile
 * context to the WatchMonitor it owns. A ConcurrentReady shared with the web server token lets the
 * server be blocked during rebuilds.
 */
package com.sencha.command.compile.watch;

import com.sencha.ant.CompileTask;
import com.sencha.ant.WatchTask;
import com.sencha.ant.WebServerTask;
import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ConcurrentReady;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class WatchContext {

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Id of the thread that created this context, recorded at construction.
   */
  private long _threadId;
  private WatchTask _watchTask;

  /**
   * A build is running while more builds have started than completed; both counters only grow.
   */
  private int _startCount;
  private int _completeCount;
  private int _failureCount;

  private CompileCommands _compileCommands;
  private CompileTask.CompileToken _compileToken;
  private String _triggerTargets;
  private WebServerTask.WebServerToken _webServer;
  /**
   * When set, the next stopBuild passes the current compile context to the monitor again and
   * clears the flag.
   */
  private boolean _compileContextInvalid =false;


  private WatchMonitor _monitor;
  /**
   * Lock shared with the web server token in setWatchTask; lockWebServer and unlockWebServer block
   * and unblock it.
   */
  private final ConcurrentReady _ready = new ConcurrentReady();

  public WatchContext(){
    super();
    _threadId =  Thread.currentThread().getId();
    // setCompileCommands later supplies this monitor's environment and compile context.
    _monitor = new WatchMonitor(this);
  }

  public void start(){
     _monitor.start();
  }

  public void run(){
    _logger.debug("running watch context...");
    _monitor.run();
  }

  public synchronized void stop() {
    _monitor.stop();
  }

  public synchronized void startBuild(){
    _startCount = this.getStartCount() + 1;
    notifyAll();
  }
  public synchronized void stopBuild(){
    _completeCount = this.getCompleteCount() + 1;
    // The compile context is re-read from the compile commands only after a build completes, and
    // only when it was marked invalid.
    if (_compileContextInvalid) {
      _compileContextInvalid = false;
      _monitor.setCompleContext(_compileCommands.getContext());
    }

    notifyAll();
  }
  public synchronized boolean isBuilding(){
    return this.getStartCount() > this.getCompleteCount();
  }

  public synchronized void waitForStart(){

    // The count is sampled on entry, so only a build started after this call ends the wait; a
    // build already running does not.
    int curr = this.getStartCount();

    while(true) {
      try {
        if (this.getStartCount() > curr) {
          break;
        }
        _logger.debug("waiting for build to start...");
        // wait releases the lock so startBuild can run and call notifyAll; the loop rechecks the
        // count after each wakeup.
        this.wait();
      }
      catch (ExInterrupted ex){
        if (_logger.isDebugEnabled()){
          _logger.error(BasicException.stringify(ex));
        }
        break;
      }
      catch (InterruptedException ex) {
        if (_logger.isDebugEnabled()){
          _logger.error(BasicException.stringify(ex));
        }
        break;
      }
    }
  }

  public synchronized void waitForComplete(){
    while(true) {
      try {
        // Returns at once when no build is running, for example with 3 started and 3 completed.
        if (!isBuilding()) {
          break;
        }
        _logger.debug("waiting for build to complete...");
        this.wait();
      }
      catch (ExInterrupted ex){
        if (_logger.isDebugEnabled()){
          _logger.error(BasicException.stringify(ex));
        }
        break;
      }
      catch (InterruptedException ex){
        if (_logger.isDebugEnabled()){
          _logger.error(BasicException.stringify(ex));
        }
        break;
      }
    }
  }

  public synchronized int getStartCount() {
    return _startCount;
  }

  public synchronized int getCompleteCount() {
    return _completeCount;
  }

  public synchronized int getFailureCount() {
    return _failureCount;
  }

  public synchronized void setFailureCount(int failureCount) {
    _failureCount = failureCount;
  }

  public synchronized void addFailure(){
    _failureCount++;
  }

  public synchronized WatchTask getWatchTask() {
    return _watchTask;
  }

  public synchronized void setWatchTask(WatchTask watchTask) {
    _watchTask = watchTask;

    Project proj = _watchTask.getProject();
    String refId = _watchTask.getWebServerRefId();
    // dont turn on lock check if we are skipping the server (eg: a test where we dont start server.. .)
    if (!Boolean.parseBoolean(proj.getProperty(_watchTask.getSkipWebStartId())) && !StringUtil.isNullOrEmpty(refId)) {
      // The server token gets the shared lock only when the skip property is not true and a web
      // server ref id is given. Otherwise _webServer stays null and lockWebServer affects only the
      // local ConcurrentReady.
      _webServer = (WebServerTask.WebServerToken) proj.getReference(_watchTask.getWebServerRefId());
      _webServer.setLock(_ready);
    }

  }

  public synchronized CompileCommands getCompileCommands() {
    return _compileCommands;
  }

  public synchronized void setCompileCommands(CompileCommands compileCommands) {
    _compileCommands = compileCommands;
    // Also hands the build environment and the current compile context to the monitor; stopBuild
    // refreshes that context later when it is marked invalid.
    _monitor.setEnv(_compileCommands.getBuildEnvironment());
    _monitor.setCompleContext(_compileCommands.getContext());
  }

  /**
   * Read only by the older watch cluster (CompileWatcher, BuildEnvironmentWatcher and their
   * triggers), which nothing starts: app watch runs on WatchMonitor, so neither is ever set.
   */
  public CompileWatcher getCompileWatcher() {
    return null;
  }

  public BuildEnvironmentWatcher getEnvWatcher() {
    return null;
  }

  public synchronized CompileTask.CompileToken getCompileToken() {
    return _compileToken;
  }

  public synchronized void setCompileToken(CompileTask.CompileToken compileToken) {
    _compileToken = compileToken;
  }

  public synchronized String getTriggerTargets() {
    return _triggerTargets;
  }

  public synchronized void setTriggerTargets(String triggerTargets) {
    _triggerTargets = triggerTargets;
  }

  public synchronized WebServerTask.WebServerToken getWebServerToken() {
    return _webServer;
  }

  public boolean isCompileContextInvalid() {
    return _compileContextInvalid;
  }

  public void setCompileContextInvalid(boolean compileContextInvalid) {
    _compileContextInvalid = compileContextInvalid;
  }
  /**
   * Blocks the ready lock shared with the web server token; RebuildTrigger pairs this with
   * unlockWebServer in a finally block.
   */
  public synchronized void lockWebServer(){
    _ready.block();
  }

  public synchronized void unlockWebServer(){
    _ready.unblock();
  }
}
