/*
 * Contract for a directory watcher: tokens are registered, start or run drives the event loop with
 * a callback, shutdown and waitForShutdown stop it, and the ignore filter excludes paths from
 * watching.
 */
package com.sencha.tools.watchers;

import com.sencha.util.filters.Filter;

import java.nio.file.Path;
import java.util.Collection;

public interface FileWatcherService {
  public void start( final Runnable callback );
  public void run( final Runnable callback );
  public void shutdown();
  public void setIgnoreFilter( final Filter<String> filter );
  public Filter<String> getIgnoreFilter();

  public void registerToken( final FileWatchToken token );
  public void registerTokens( final Collection<FileWatchToken> tokens );
  public void registerTokens( final FileWatchToken... tokens );

  public void waitForShutdown();
  public void waitForShutdown( final int timeout );
  public void synchronizeRegistrations();

  public boolean ignored( final Path p );
  public boolean ignored( final String p );
}
