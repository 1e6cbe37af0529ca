/*
 * Supplies the shared lifecycle for watcher services: start runs the subclass's run loop on a
 * thread from ThreadUtil.spawn, shutdown sets a synchronized flag and interrupts that thread, and
 * waitForShutdown joins it with a timeout. Subclass loops poll doShutdown() to notice the stop
 * request. The optional ignore filter works inverted: a path is ignored when the filter does not
 * include it, and nothing is ignored while no filter is set. getDefaultService refuses Java
 * versions below 1.7 and otherwise builds the notification-based service.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.Version;
import com.sencha.util.filters.Filter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;

public abstract class BaseFileWatcherService implements FileWatcherService {
  
  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Read and written only under this object's lock, so a request from another thread is seen by
   * the watcher loop.
   */
  private boolean _shutdown = false;

  protected synchronized boolean doShutdown() {
    return _shutdown;
  }

  protected synchronized void doShutdown( boolean enable ) {
    _shutdown = enable;
  }

  private Thread _thread;
  private Filter<String> _ignoreFilter;

  public BaseFileWatcherService() {
  }

  // ================================================================== //
  //                                                                    //
  //                  FileWatcherService Implementation                 //
  //                                                                    //
  // ================================================================== //

  abstract public void run( final Runnable callback );

  /**
   * Clears the flag first so a previously stopped service can loop again; the new thread replaces
   * any earlier reference in _thread.
   */
  public synchronized void start( final Runnable callback ) {
    _shutdown = false;
    _thread = ThreadUtil.spawn( new Runnable() {
      public void run() {
        BaseFileWatcherService.this.run( callback );
      }
    }, true);
  }

  public synchronized void shutdown() {
    doShutdown( true );
    if( _thread != null ) _thread.interrupt();
  }

  /**
   * Runs without the object lock, so synchronized methods stay callable during the join; clearing
   * _thread makes a second call do nothing.
   */
  public void waitForShutdown( final int timeoutMills ) {
    if( _thread != null ) {
      ThreadUtil.join( _thread, timeoutMills );
      _thread = null;
    }
  }

  public void waitForShutdown() {
    // 30000 ms is a 30 second wait.
    final int defaultTmeout = 30000;
    waitForShutdown( defaultTmeout );
  }

  public synchronized void registerTokens( final Collection<FileWatchToken> tokens ) {
    for( FileWatchToken token : tokens ) {
      registerToken( token );
    }
  }

  public synchronized void registerTokens( final FileWatchToken... tokens ) {
    registerTokens( Arrays.asList( tokens ) );
  }

  public synchronized void synchronizeRegistrations() {
  // noop/hook
  }

  /**
   * A filter result of "included" means watched, so a filter that excludes "/tmp" makes
   * ignored("/tmp") return true.
   */
  public synchronized boolean ignored( final Path path ) {
    if( _ignoreFilter == null ) return false;
    return !_ignoreFilter.isIncluded( path.toString() );
  }

  public synchronized boolean ignored( final String p ) {
    if( _ignoreFilter == null ) return false;
    return !_ignoreFilter.isIncluded( p );
  }

  public synchronized Filter<String> getIgnoreFilter() {
    return _ignoreFilter;
  }

  public synchronized void setIgnoreFilter( final Filter<String> f ) {
    _ignoreFilter = f;
  }

  public static FileWatcherService getDefaultService() {
    final Version current = PlatformUtil.getJavaVersion();
    final Version minimum = new Version( "1.7.0.0" );

    if( current.isLessThan( minimum ) ) {
      StringBuilder sb = new StringBuilder();
      sb.append( StringUtil.join(
        new String[]{
          "",
          "Filesystem monitoring features require"
            + " at least Java 7, but Java version {0} was detected.",
          "Please upgrade to Java 7 to enable filesystem monitoring",
          ""
        },
        StringUtil.NewLine
        )
      );
      _logger.error( StringUtil.formatTemplate( sb.toString(), current ) );
      throw new ExVersion( "Java 7 is required for file system monitoring." ).raise();
    }
    return new NotificationFileWatcherService(); 
  }
}
