/*
 * Process-wide registry of watch contexts, created lazily on the first getInstance call, with
 * synchronized add, remove, count and stop operations on the single instance.
 */
package com.sencha.command.compile.watch;

import com.sencha.logging.SenchaLogManager;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class WatchManager {

  private static final Logger _logger = SenchaLogManager.getLogger();

  private static WatchManager _instance;
  public static synchronized WatchManager getInstance(){
    if (_instance == null){
      _instance = new WatchManager();
    }

    return _instance;
  }



  /**
   * Contexts are held by identity, since WatchContext does not override equals, so adding the same
   * one twice keeps one entry.
   */
  private Set<WatchContext> _contexts = new HashSet<WatchContext>();

  public synchronized void addWatchContext(WatchContext token)  {
    _logger.debug("adding watch token");
    _contexts.add(token);
  }

  public synchronized void removeWatchContext(WatchContext token)  {
    _logger.debug("removing watch token");
    _contexts.remove(token);
    _logger.debug("token count is {}", _contexts.size());
  }

  public synchronized Set<WatchContext> getWatchContexts(){
    // Returns the set itself, not a copy, so later adds and removes are visible to the caller.
    return _contexts;
  }
  public synchronized int getContextCount(){
    return _contexts.size();
  }

  /**
   * Calls stop on each registered context but leaves every context registered.
   */
  public synchronized void stopAll() {
    for (WatchContext context: this._contexts){
      context.stop();
    }
  }
}
