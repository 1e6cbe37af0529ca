/*
 * Watches directories with a java.nio WatchService, an FSEventWatchService on macOS, and turns
 * signaled watch keys into FileEvents for registered tokens. Three maps share state under the
 * service lock: _tokens maps canonical token paths to WatchSets, _watchKeys maps registered
 * directory strings to keys, and _watchPaths maps each key back to its directory and explicit
 * flag. run blocks in take(), collects (token, event) pairs inside the synchronized
 * processWatchKey, and fires them after the lock is released. Each event goes to the tokens of the
 * nearest watched ancestor path, and token paths below it are rechecked for existence changes.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Pair;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class NotificationFileWatcherService extends BaseFileWatcherService {

  private static final Logger _logger = SenchaLogManager.getLogger();
  /**
   * Static and read at each registration, so a change affects only directories registered
   * afterwards, in every instance.
   */
  private static NotificationSensitivity _defaultSensitivityModifier = NotificationSensitivity.LOW;
  
  protected WatchService _service;

  /**
   * Wraps the JDK's SensitivityWatchEventModifier values so callers can choose one by name.
   */
  public enum NotificationSensitivity{
    HIGH( SensitivityWatchEventModifier.HIGH ),
    MEDIUM( SensitivityWatchEventModifier.MEDIUM ),
    LOW( SensitivityWatchEventModifier.LOW );

    private SensitivityWatchEventModifier _modifier;
    NotificationSensitivity( SensitivityWatchEventModifier mod ){
      _modifier = mod;
    }

    public SensitivityWatchEventModifier getModifier(){
      return _modifier;
    }

  }

  /**
   * Upper-cases before lookup, so "high" selects HIGH; a name other than HIGH, MEDIUM or LOW makes
   * Enum.valueOf throw IllegalArgumentException, and null throws from toUpperCase.
   */
  public static void setSensitvity( final String val ){
    _defaultSensitivityModifier = Enum.valueOf(
      NotificationSensitivity.class,
      val.toUpperCase()
    );
  }

  public static void setSensitvity( final NotificationSensitivity val ){
    _defaultSensitivityModifier = val;
  }

  /**
   * Groups all tokens registered for one canonical path and remembers whether that path existed
   * when last checked, which verifyChildCreated compares with the disk to derive CREATED or
   * DELETED events.
   */
  private class WatchSet {
    public final Set<FileWatchToken> tokens = new HashSet<>();
    public WatchKey key;
    
    private boolean _exists;
    private final String _path;

    public WatchSet( final String path ){
      _path = path;
      // Existence is sampled at construction, so a path created later is first reported as CREATED
      // by verifyChildCreated.
      _exists = new File( _path ).exists();
    }

    public synchronized void setExists( final boolean exists ){
      _exists = exists;
    }

    public synchronized boolean exists(){
      return _exists;
    }

    public synchronized String getPath(){
      return _path;
    }
  }

  /**
   * Per-key record of the watched directory and whether it was registered explicitly; only
   * explicit directories get newly created entries walked and registered.
   */
  private class KeySet {

    private WatchKey _key;
    private boolean _explicit;
    private Path _path;

    public KeySet( final WatchKey key, final boolean explicit ){
      _key = key;
      _explicit = explicit;
    }
    
    public WatchKey getKey(){
      return _key;
    }

    public void setKey( final WatchKey key ){
      _key = key;
    }

    public boolean isExplicit(){
      return _explicit;
    }

    public void setExplicit( final boolean explicit ){
      _explicit = explicit;
    }

    public Path getPath(){
      return _path;
    }

    public void setPath( final Path path ){
      _path = path;
    }
  }

  /**
   * Canonical token path to its WatchSet; entries are added only by getWatchSet.
   */
  private final Map<String, WatchSet> _tokens = new HashMap<>();
  /**
   * Directory string to its key; register consults it so a directory is registered once.
   */
  private final Map<String, WatchKey> _watchKeys = new HashMap<>();
  /**
   * Reverse of _watchKeys, used to resolve a signaled key to its directory.
   */
  private final Map<WatchKey, KeySet> _watchPaths = new HashMap<WatchKey, KeySet>();

  public NotificationFileWatcherService() {
    
    try {
      if( PlatformUtil.isMac() ) {
        _service = new FSEventWatchService();
      } else {
        _service = FileSystems.getDefault().newWatchService();
      }
      if( _logger.isDebugEnabled() ){
        _logger.warn( "using {}", _service.getClass().getName() );
      }
    } catch( IOException ex ) {
      throw BasicException.raise( ex );
    }

  }

  /**
   * Nulling the field after close makes a second call do nothing; a take() blocked on the closed
   * service ends with ClosedWatchServiceException, which run treats as a stop.
   */
  private synchronized void closeService() {
    if( _service != null ) {
      try {
        _logger.debug( "stopping WatchService" );
        _service.close();
        _service = null;
      } catch( IOException ex ) {
        throw BasicException.raise( ex );
      }
    }
  }

  private synchronized WatchService getWatchService() {
    return _service;
  }

  public void run( final Runnable callback ) {
    // Read once, so a later closeService that nulls the field does not change the reference this
    // loop polls.
    WatchService service = getWatchService();

    // Flushes registrations that kqueue or FSEvent services hold pending before the callback is
    // invoked.
    synchronizeRegistrations();
    
    _logger.debug( "running NotificationFileWatcherService" );
    if( callback != null ) callback.run();

    while( !doShutdown() ) {
      String path = null;
      // Wait for key to be signaled
      try {
        // take() blocks until a key is signaled; the interrupt from shutdown arrives here as
        // InterruptedException.
        final WatchKey key = service.take();

        if( key != null ) {

          path = key.watchable().toString();

          // Events for a directory the ignore filter rejects are dropped.
          if( ignored( path ) ) continue;
          _logger.debug( "received watch key : {}", path );

          // Pairs are gathered under the lock in processWatchKey and fired here after it returns,
          // so handlers run outside the synchronized section.
          Collection<Pair<FileWatchToken, FileEvent>> dispatches = new ArrayList<Pair<FileWatchToken, FileEvent>>();
          processWatchKey( key, dispatches );

          for( Pair<FileWatchToken, FileEvent> p : dispatches ) {
            FileWatchToken token = p.getLeft();
            FileEvent event = p.getRight();
            token.fireEvent( event );
          }

          // Cleared after success so the generic catch checks the ignore filter only for a path
          // from a failing iteration.
          path = null;
        }

      } catch( ClosedWatchServiceException ex ) {
        _logger.debug( "watch service was closed during poll" );
        break;
      } catch( ExInterrupted ex ) {
        _logger.debug( "watch service thread was interrupted during poll" );
        closeService();
        break;
      } catch( InterruptedException ex ) {
        _logger.debug( "watch service thread was interrupted during poll" );
        closeService();
        break;
      } catch( Exception ex ) {
        // Failures on ignored paths are skipped silently; others are logged and the loop
        // continues, with the full stack trace only at debug level.
        if( !StringUtil.isNullOrEmpty( path ) && ignored( path ) ) continue;
        String message = ex.getMessage();
        if( _logger.isDebugEnabled() ) {
          message = BasicException.stringify( ex );
        }
        _logger.error( message );
      }
    }
    
  }

  /**
   * Translates each pending event of one key, registers new subtrees under explicit directories,
   * adds one WATCHKEY event for the directory itself, then resets the key and drops its mappings
   * when reset reports it invalid.
   */
  private synchronized void processWatchKey(
    WatchKey key,
    Collection<Pair<FileWatchToken, FileEvent>> dispatches
  ) {
    _logger.debug( "processing watch key {}", key.watchable().toString() );

    KeySet keySet = _watchPaths.get( key );
    Path dir = keySet != null ? keySet.getPath() : null;
    boolean explicit = keySet != null ? keySet.isExplicit() : false;

    // A key with no KeySet or no path returns here without polling or reset.
    if( dir == null ){
      return;
    }
    
    for( WatchEvent<?> event: key.pollEvents() ) {
      WatchEvent.Kind<?> type = event.kind();
      // OVERFLOW carries no entry name, so it is skipped here as in processWatchEvent.
      if( type == StandardWatchEventKinds.OVERFLOW ) {
        continue;
      } else if( type == StandardWatchEventKinds.ENTRY_CREATE ){
        WatchEvent<Path> ev = (WatchEvent<Path>) event;
        String name = ev.context().toString();

        /**
         * For explicitly watched directories, a newly created entry is
         * walked and every directory below it is registered as well,
         * mimicking hierarchical watching.
         */

        if( explicit ){
          // With /a watched explicitly, a created entry b makes registerAndDescend walk /a/b and
          // register every directory under it; for a plain file the walk visits no directory, so
          // nothing is registered.
          registerAndDescend( dir.resolve( name ).toString(), explicit );
        }
      }

      processWatchEvent( event, key, dispatches );
    }

    // 
    // also dispatch an event for the watched directory itself,
    // DELETED if it no longer exists, MODIFIED otherwise.
    // 
    FileEvent.Type type = FileEvent.Type.MODIFIED;
    // If /a itself has been removed, its WATCHKEY event is DELETED.
    final String fullPath = dir.toString();
    if( !new File( fullPath ).exists() ) {
      type = FileEvent.Type.DELETED;
    }
    FileEvent event = new FileEvent( fullPath, type, FileEvent.Source.WATCHKEY );

    processEvent( event, dispatches );

    // A key must be reset before it can be signaled again; false means the directory can no longer
    // be watched, so its mappings are removed.
    boolean valid = key.reset(); // reset this key

    if( !valid ) {
      removeWatchKey( key );
    }

  }

  /**
   * ENTRY_MODIFY and any other kind besides create and delete map to MODIFIED. The context is a
   * name relative to the key's directory, so directory /a with context b.js gives /a/b.js.
   */
  private void processWatchEvent(
    WatchEvent<?> event,
    WatchKey key,
    Collection<Pair<FileWatchToken, FileEvent>> dispatches
  ) {
    final WatchEvent.Kind<?> type = event.kind();
    
    if( type == StandardWatchEventKinds.OVERFLOW ) {
      _logger.debug( "overflow event detected, continuing" );
      return;
    }

    WatchEvent<Path> ev = (WatchEvent<Path>) event;
    FileEvent.Type eventType;

    if( type == StandardWatchEventKinds.ENTRY_CREATE ) {
      eventType = FileEvent.Type.CREATED;
    } else if( type == StandardWatchEventKinds.ENTRY_DELETE ) {
      eventType = FileEvent.Type.DELETED;
    } else {
      eventType = FileEvent.Type.MODIFIED;
    }

    String name = ev.context().toString();

    KeySet keySet = _watchPaths.get( key );
    Path dir = keySet != null ? keySet.getPath() : null;

    if( dir != null ) {
      final String fullPath = dir.resolve( name ).toString();
      FileEvent fe = new FileEvent( fullPath, eventType, FileEvent.Source.FILESYSTEM );
      _logger.debug( "processing watch event {} : {}", type, fullPath );
      processEvent( fe, dispatches );
    }
  }

  /**
   * After dispatching the event itself, each token path that extends the event path as a string
   * prefix, without equalling it, is rechecked for existence; an event on /a checks a token at
   * /a/b/c.js, and by the same string test one at /ab.
   */
  private void processEvent( FileEvent fe, Collection<Pair<FileWatchToken, FileEvent>> dispatches ) {
    final String fullPath = fe.getPath();
    
    dispatchEvent( fullPath, fe, dispatches );

    for( String k : _tokens.keySet() ) {
      _logger.trace( "checking {} and {}", k, fullPath );
      if( k.startsWith( fullPath ) && !k.equals( fullPath ) ){
        verifyChildCreated( k, fullPath, dispatches );
      }
    }

  }

  /**
   * here we test if an event has the potential to modify the existency of a
   * child file path.
   *
   * we compare the end points of the file path, and if something has changed
   * we dispatch an event.
   *
   **/
  private void verifyChildCreated( 
    final String key,
    final String fullPath,
    final Collection<Pair<FileWatchToken, FileEvent>> dispatches
  ) {
    File f = new File( key );
    WatchSet s = _tokens.get( key );

    // s is non-null because key comes from _tokens' key set. A token at /a/b.js recorded as
    // missing that now exists yields a CALCULATED CREATED event.
    boolean changed = f.exists() != s.exists();

    if( changed ) {
      FileEvent.Type eventType = FileEvent.Type.DELETED;
      FileEvent.Source eventSource = FileEvent.Source.CALCULATED;

      if( f.exists() ) {
        eventType = FileEvent.Type.CREATED;
      }

      FileEvent nfe = new FileEvent( key, eventType, eventSource );

      // The stored flag is updated before dispatch, so the same change fires only once across
      // later events.
      s.setExists( f.exists() );
      dispatchEvent( key, nfe, dispatches );

    }
  }

  /**
   * Walks from the event path up through its parents until one is a token key, so /a/b/c.js
   * reaches a token at /a; every token of that nearest WatchSet receives the event, and sets
   * further up do not. Paths with no watched ancestor are only logged.
   */
  private void dispatchEvent(
    String path, 
    FileEvent fe, 
    Collection<Pair<FileWatchToken, FileEvent>> dispatches
  ) {
    Path p = Paths.get( path );
    // walk up the path chain to the nearest watched path.

    WatchSet set = _tokens.get( p.toString() );
    
    while( set == null && p.getParent() != null ) {
      p = p.getParent();
      set = _tokens.get( p.toString() );
    }
    
    if( set != null ) {

      if(_logger.isDebugEnabled()){
        _logger.debug("detected file event : {} => {} => {}",fe.getSource(), fe.getType(), path);
      }

      for( FileWatchToken token : set.tokens ) {
        dispatches.add( new Pair<FileWatchToken, FileEvent>( token, fe ) );
      }

    } else {
      _logger.debug(
        "No WatchSet found for event {} : {}",
        fe.getType(),
        fe.getPath()
      );
    }
  }

  /**
   * Removes both directions of the key mapping; processWatchKey calls it only after finding a
   * KeySet with a path, so keySet and dir are non-null there.
   */
  private void removeWatchKey( WatchKey key ) {
    
    KeySet keySet = _watchPaths.get( key );
    Path dir = keySet.getPath();
    String absPath = dir.toString();

    _watchKeys.remove( absPath );
    _watchPaths.remove( key );
  }

  /**
   * Canonicalizes and creates the WatchSet on first use, so tokens with equivalent paths share one
   * set.
   */
  private WatchSet getWatchSet( String path ) {
    WatchSet set = null;
    path = PathUtil.getCanonicalPath( path );
    set = _tokens.get( path );
    if( !_tokens.containsKey( path ) ) {
      set = new WatchSet( path );
      _tokens.put( path, set );
    }
    return set;
  }

  /**
   * A null or empty path leaves the token unregistered and unwatched; otherwise its path is
   * watched explicitly through registerPath.
   */
  public synchronized void registerToken( final FileWatchToken token ) {
    _logger.debug( "registering watch token with WatchService" );
    String pathStr = token.getInputPath();
    if( !StringUtil.isNullOrEmpty( pathStr ) ) {
      WatchSet set = getWatchSet( pathStr );
      set.tokens.add( token );
      token.setRegistered( true );
      registerPath( set.getPath(), true );
    }

  }

  /**
   * Registers a single directory at most once per path string: kqueue and FSEvent services use
   * their own register methods, others use Path.register. The mapping is recorded only when the
   * key is new to _watchPaths, since Path.register returns the existing key for an already
   * registered directory. Any failure is rethrown via BasicException.raise.
   */
  private void register( Path dir, boolean explicit ) {
    if( ignored( dir ) ) return;

    try {
      WatchKey key = _watchKeys.get( dir.toString() );

      if( key == null ) {
        _logger.debug( "Registering Path : {}", dir );

        WatchEvent.Kind[] eventKinds = {
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE
        };

        WatchEvent.Modifier[] modifiers = {
          _defaultSensitivityModifier.getModifier()
        };

        if( _service instanceof KQueueWatchService ) {
          key = ( (KQueueWatchService) _service ).register( dir, eventKinds, modifiers );
        } else if( _service instanceof FSEventWatchService ) {
          key = ( (FSEventWatchService) _service ).register( dir, eventKinds, modifiers );
        } else {
          key = dir.register( _service, eventKinds, modifiers );
        }

        if( !_watchPaths.containsKey( key ) ) {
          _watchKeys.put( dir.toString(), key );
          KeySet ks = new KeySet( key, explicit ); 
          ks.setPath(  dir );
          _watchPaths.put( key, ks );
        }

      }

    } catch( Exception ex ) {
      throw BasicException.raise( ex );
    }

  }

  /**
   * Registers path and every directory below it, and SKIP_SUBTREE leaves out the whole subtree of
   * an ignored directory. Walk failures, such as a path removed meanwhile, are swallowed and
   * logged only at debug level, so directories registered before the failure stay registered.
   */
  public synchronized void registerAndDescend( final String path, final boolean explicit ) {
    if( ignored( path ) ) return;

    try {
      Files.walkFileTree( Paths.get( path ), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
          
          if( !ignored(dir) ){
            register( dir, explicit );
            return FileVisitResult.CONTINUE;
          } else {
            return FileVisitResult.SKIP_SUBTREE;
          }
        }
      } );
    } catch( Exception ex ) {
      if( _logger.isDebugEnabled() ) {
        _logger.error( BasicException.stringify( ex ) );
      }
    }
  }

  /**
   * Chooses what to watch for a token path: under kqueue an existing regular file is watched
   * itself; otherwise the nearest existing directory is used, a file's parent or a missing path's
   * first existing ancestor.
   */
  public synchronized void registerPath( final String _path, final boolean explicit ) {

    if( ignored( _path ) ) return;

    _logger.debug( "Received register path : {}", _path );

    if( _service instanceof KQueueWatchService 
      && PathUtil.exists( _path ) 
      && new File( _path ).isFile() 
    ){
      register( Paths.get( _path ), true );
      return;
    }

    String path = _path;
    File file = PathUtil.getCanonicalFile( path );
    boolean isFile =  file.exists() && file.isFile();
    File parent = isFile ? file.getParentFile() : file;
    
    // A token at /a/b/c.js where only /a exists climbs to /a, so the later creation of b is
    // signaled on /a and verifyChildCreated can report c.js.
    while( !parent.exists() ) {
      parent = parent.getParentFile();
    }
    
    path = PathUtil.getCanonicalPath( parent );

    // A directory already watched needs nothing more.
    if( _watchKeys.containsKey( path ) ) return;

    // Equal only when the token path is itself an existing directory, which is then watched
    // recursively; a file's parent or a missing path's ancestor is watched alone and non-explicit.
    if( PathUtil.getCanonicalPath(file).equals( path ) ) {
      registerAndDescend( path, explicit );
    } else {
      register( Paths.get( path ), false );
    }

  }

  /**
   * super sets the flag and interrupts the thread; closing the service also ends a take() that is
   * blocked.
   */
  public synchronized void shutdown() {
    super.shutdown();
    closeService();
  }

  /**
   * Lets kqueue and FSEvent services apply the registrations they queue; other services need no
   * step here.
   */
  public synchronized void synchronizeRegistrations() {
    if( _service instanceof KQueueWatchService ) {
      ( (KQueueWatchService) _service ).registerPendingFiles();
    }

    if( _service instanceof FSEventWatchService ) {
      ( (FSEventWatchService) _service ).synchronizeRegistrations();
    }

  }

}
