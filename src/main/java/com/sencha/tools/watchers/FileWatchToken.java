/*
 * Pairs a canonicalized watch path with the handler that receives its events. The watcher service
 * groups tokens by that path, marks them registered, and calls fireEvent for each event dispatched
 * to them; fireEvent logs at debug level and forwards to the handler.
 */
package com.sencha.tools.watchers;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public class FileWatchToken {

  private static final Logger _logger = SenchaLogManager.getLogger();
  private String _path;
  private File _file;
  private FileEventHandler _handler;
  private boolean _registered;

  public FileWatchToken( final String path, final FileEventHandler handler ) {
    // Canonicalized with the same helper the service uses for its token keys, so equivalent inputs
    // match the same WatchSet.
    _path = PathUtil.getCanonicalPath( path );
    _file = PathUtil.getCanonicalFile( path );
    _handler = handler;
  }

  public String getInputPath() {
    return _path;
  }

  public FileEventHandler getHandler() {
    return _handler;
  }

  public void fireEvent( FileEvent event ) {
    if( _logger.isDebugEnabled() ) {
      _logger.debug( 
        "FireEvent {} : event path {} : token path {}",
        event.getType(),
        event.getPath(),
        _path
      );
    }
    _handler.process( event );
  }

  public void setRegistered( final boolean registered ) {
    _registered = registered;
  }

  public boolean isRegistered() {
    return _registered;
  }
}
