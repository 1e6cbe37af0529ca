/*
 * Watches directories for file changes and delivers them to sinks registered per path, merging a
 * burst of changes into one event per changed path. register records a sink under the canonical
 * path and adds a watch key for it, walking subdirectories where one registration does not cover a
 * tree. start spawns a thread running runFsMonitor, which turns signalled keys into absolute paths
 * in the shared _events buffer. run then drains that buffer on the calling thread, matches paths
 * to sinks by prefix, and dispatches once a batch comes back empty. Both loops stop through the
 * shared _shutdown flag.
 */
package com.sencha.util.fs;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.watchers.FSEventWatchService;
import com.sencha.util.BlockingBuffer;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ThreadUtil;
import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.File;
import java.io.FileFilter;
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
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Provides monitoring primitives for the filesystem. Wraps a WatchService instance and dispatches change events to
 * the sinks registered for the changed paths.
 *
 * @see java.nio.file.WatchService
 */
public class FsMonitor
  {
  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Maps sensitivity names to SensitivityWatchEventModifier values, which addMonitor passes as a
   * modifier when it registers a directory.
   */
  public static enum NotificationSensitivity
    {
    HIGH(SensitivityWatchEventModifier.HIGH),
    MEDIUM(SensitivityWatchEventModifier.MEDIUM),
    LOW(SensitivityWatchEventModifier.LOW);
    
    private SensitivityWatchEventModifier _modifier;
    
    private NotificationSensitivity(SensitivityWatchEventModifier mod)
      {
      _modifier = mod;
      }

    public SensitivityWatchEventModifier getModifier()
      {
      return _modifier;
      }
    }

  /**
   * The name is uppercased first, so "medium" selects MEDIUM; an unknown name makes Enum.valueOf
   * throw IllegalArgumentException.
   */
  public static void setSensitvity(String name)
    {
    _defaultSensitivityModifier = Enum.valueOf(NotificationSensitivity.class, name.toUpperCase());
    }
  
  public static void setSensitvity(NotificationSensitivity sensitvity)
    {
    _defaultSensitivityModifier = sensitvity;
    }

  private WatchService _service;
  /**
   * Static, so it is shared by every FsMonitor; it is read only when a directory is first
   * registered, so changing it leaves existing watch keys as they are.
   */
  private static NotificationSensitivity _defaultSensitivityModifier = NotificationSensitivity.LOW;

  /**
   * Keyed by absolute directory path; an entry is dropped when reset reports its key invalid, so a
   * later registration can add the directory again.
   */
  private Map<String, WatchKey> _watchKeys = new ConcurrentHashMap<String, WatchKey>();
  
  /**
   * Keys are canonical paths from register; every access is inside synchronized(_sinkMap) because
   * registering threads and the dispatch loop both use it.
   */
  private Map<String, Set<FsEventSink>> _sinkMap = new HashMap<String, Set<FsEventSink>>();

  private FileFilter _fileFilter;
  
  /**
   * Flag that controls event loop execution.
   */
  private boolean _shutdown = false;
  
  /**
   * Hand-off between the two loops: the watch thread and recurse add full paths, and
   * runProcessEvents drains them in batches; repeats of a path are merged later in its detected
   * map.
   */
  private BlockingBuffer<String> _events = new BlockingBuffer<String>();

  /**
   * Set by start and cleared when runFsMonitor exits; start spawns a thread only while this is
   * null.
   */
  private Thread _worker;

  private Runnable _idleHandler;
  
  /**
   * Whether a single watch registration covers a whole directory tree on this platform.
   */
  private static boolean _recursionSupported = PlatformUtil.isWindows() || PlatformUtil.isMac(); 
  
  /**
   * Created lazily on first use; on macOS an FSEventWatchService is used instead of the default
   * file system's service. closeService resets it to null, so a later call creates a new service.
   */
  private WatchService getService()
    {
    if (_service == null)
      {
      try
        {
        if (PlatformUtil.isMac())
          _service = new FSEventWatchService();
        else
          _service = FileSystems.getDefault().newWatchService();
        
        if (_logger.isDebugEnabled())
          _logger.warn("using {}", _service.getClass().getName());
        }
      catch (IOException ex)
        {
        // The checked IOException is rethrown through BasicException.raise, so callers do not
        // declare it.
        throw BasicException.raise(ex);
        }
      }

    return _service;
    }

  public void register(String path, FsEventSink sink)
    {
    // Canonicalizing here lets differing spellings of the same path share one sink set.
    path = PathUtil.getCanonicalPath(path);
    _logger.debug("FsMonitor : registering path {}", path);

    // Add the handler
    //
    synchronized (_sinkMap)
      {
      Set<FsEventSink> sinks = _sinkMap.get(path);
      if (sinks == null)
        {
        // LinkedHashSet keeps sinks in registration order and ignores a sink added twice for the
        // same path.
        sinks = new LinkedHashSet<FsEventSink>();
        _sinkMap.put(path, sinks);
        }
      
      sinks.add(sink);
      }
    
    // Add to the monitor set
    //
    monitor(path);
    }

  public void unregister(String path, FsEventSink sink)
    {
    path = PathUtil.getCanonicalPath(path);
    _logger.debug("FsMonitor : unregistering path {}", path);

    synchronized (_sinkMap)
      {
      Set<FsEventSink> sinks = _sinkMap.get(path);
      // Only the sink is removed; the path's set stays in the map and its directory stays watched,
      // so changes there are still gathered but reach no removed sink.
      if (sinks != null)
        sinks.remove(sink);
      }
    }

  public void clearRegistrations()
    {
    synchronized (_sinkMap)
      {
      // Empties every sink set but keeps the keys and all watch registrations.
      for (Set<FsEventSink> sinks : _sinkMap.values())
        sinks.clear();
      }
    }

  private void monitor(String path)
    {
    monitor(path, false);
    }

  /**
   * Watches the given path, or its nearest existing ancestor directory if it does not exist yet.
   */
  private void monitor(String path, boolean internal)
    {
    // A path that does not exist yet is watched through its closest existing ancestor, without
    // recursion; e.g. registering /a/b/c where only /a exists watches /a alone, and if no ancestor
    // exists nothing is watched.
    File f = new File(path);
    boolean doRecurse = true;
    if (!f.exists())
      {
      doRecurse = false;
      
      while (f != null && !f.exists())
        f = f.getParentFile();
      
      if (f == null)
        return;
      }

    // A file is watched through its parent directory, non-recursively.
    if (f.isFile())
      {
      f = f.getParentFile();
      doRecurse = false;
      }

    // Where _recursionSupported is true, the single registration is relied on for the whole tree;
    // elsewhere each directory below needs its own key, which recurse adds.
    if (doRecurse && !_recursionSupported)
      recurse(f.getAbsolutePath(), internal);
    else
      addMonitor(f.getAbsolutePath());
    }

  /**
   * Registers the directory with the watch service; returns false if it was already registered.
   */
  private boolean addMonitor(String path)
    {
    WatchService service = getService();
    
    WatchKey key = _watchKeys.get(path);
    if (key == null)
      {
      try
        {
        Path dir = FileSystems.getDefault().getPath(path);
        _logger.debug("Registering Path : {}", dir);
        
        // Creation, modification and deletion are requested; OVERFLOW events can still arrive and
        // are skipped in runFsMonitor.
        @SuppressWarnings("unchecked")
        Kind<Path>[] eventKinds = new Kind[] 
          { 
          StandardWatchEventKinds.ENTRY_CREATE, 
          StandardWatchEventKinds.ENTRY_MODIFY, 
          StandardWatchEventKinds.ENTRY_DELETE 
          };

        Modifier[] modifiers;
        
        // FILE_TREE makes the Windows registration cover subdirectories as well.
        if (PlatformUtil.isWindows())
          modifiers = new Modifier[] { _defaultSensitivityModifier.getModifier(), ExtendedWatchEventModifier.FILE_TREE };
        else
          modifiers = new Modifier[] { _defaultSensitivityModifier.getModifier() };
        
        // The macOS service registers through its own method rather than Path.register.
        if (PlatformUtil.isMac())
          key = ((FSEventWatchService)service).register(dir, eventKinds, modifiers);
        else
          key = dir.register(service, eventKinds, modifiers);
        
        _watchKeys.put(path, key);
        
        return true;
        }
      catch (Exception ex)
        {
        throw BasicException.raise(ex);
        }
      }
    
    // Reached when this exact path already has a key, so no second key is created.
    return false;
    }

  /**
   * Registers every included directory below the path; when internal, also queues each visited path as an event.
   */
  private void recurse(String path, final boolean internal)
    {
    try
      {
      // walkFileTree visits a directory before its contents, so each directory gets its key before
      // its children are reported.
      Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>()
        {
        // Read once per walk; a null filter includes everything.
        FileFilter _filter = getFileFilter();
        
        private boolean isIncluded(String path)
          {
          if (_filter != null)
            return _filter.accept(new File(path));
          else
            return true;
          }
        
        /* (non-Javadoc)
         * @see java.nio.file.SimpleFileVisitor#preVisitDirectory(java.lang.Object, java.nio.file.attribute.BasicFileAttributes)
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
          {
          String p = dir.toString();
          // An excluded directory skips its whole subtree, so nothing under it is registered or
          // queued.
          if (isIncluded(p))
            {
            // Internal walks come from ENTRY_CREATE events in runFsMonitor; queuing each entry
            // reports contents written before the new directory had a key.
            if (internal)
              _events.add(p);
            
            // An already watched directory is still descended, since its subtree may not have
            // been registered before.
            addMonitor(p);
            return FileVisitResult.CONTINUE;
            }
          else
            {
            return FileVisitResult.SKIP_SUBTREE;
            }
          }

        /* (non-Javadoc)
         * @see java.nio.file.SimpleFileVisitor#visitFile(java.lang.Object, java.nio.file.attribute.BasicFileAttributes)
         */
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
          {
          String p = file.toString();
          // Files are only queued, never registered; excluded files are neither.
          if (isIncluded(p))
            {
            if (internal)
              _events.add(p);
            }

          return FileVisitResult.CONTINUE;
          }

        });
      }
    catch (Exception ex)
      {
      // Any walk failure, including one raised by addMonitor, ends this walk early and is logged
      // only at debug level, so the caller keeps running with whatever was registered.
      if (_logger.isDebugEnabled())
        _logger.error(BasicException.stringify(ex));
      }
    }
  
  /**
   * @return the fileFilter
   */
  public FileFilter getFileFilter()
    {
    return _fileFilter;
    }

  /**
   * @param fileFilter the fileFilter to set
   */
  public void setFileFilter(FileFilter fileFilter)
    {
    // Consulted only by recurse, so it affects later walks only; directories already registered
    // stay watched.
    _fileFilter = fileFilter;
    }
  
  /**
   * Runs on the worker thread: waits for the next signalled key and turns its events into absolute
   * paths in the _events buffer.
   */
  private void runFsMonitor()
    {
    WatchService service = getService();
    
    _logger.debug("running FsMonitor");
    
    // Monitor loop
    //
    while (!doShutdown())
      {
      String path = null;
      
      try
        {
        // take blocks until a key is signalled, so the shutdown flag is only rechecked after the
        // next event or when the service is closed.
        final WatchKey key = service.take();
        if (key != null)
          {
          // watchable is the registered directory, and each event's context is a name relative to
          // it; e.g. a key for /src with context a.js gives /src/a.js.
          path = key.watchable().toString();
          
          _logger.debug("received watch key : {}", path);
          
          for (WatchEvent<?> event : key.pollEvents())
            {
            Kind<?> type = event.kind();
            // OVERFLOW means events were lost and carries no usable path, so it is skipped.
            if (type == StandardWatchEventKinds.OVERFLOW)
              continue;
            
            @SuppressWarnings("unchecked")
            WatchEvent<Path> ev = (WatchEvent<Path>)event;
            String subPath = ev.context().toString();
            String fullPath = Paths.get(path).resolve(subPath).toString();

            _logger.debug("processing : {}", fullPath);
            
            _events.add(fullPath);
              
            // Without a recursive watch a new directory has no key yet, so it is walked now: it
            // and its included subdirectories get keys and their entries are queued. For a new
            // file the walk just queues the file again, and the dispatch map merges the repeat.
            if (type == StandardWatchEventKinds.ENTRY_CREATE && !_recursionSupported)
              recurse(fullPath, true);
            }

          // reset re-arms the key for further events; false means the directory can no longer be
          // watched, so its entry is dropped and a later register can add it again.
          if (!key.reset())
            _watchKeys.remove(path);
          }
        }
      catch (ClosedWatchServiceException ex)
        {
        _logger.debug("watch service was closed during poll");
        // A closed service cannot deliver more keys, so the loop ends.
        doShutdown(true);
        }
      catch (ExInterrupted ex)
        {
        _logger.debug("watch service thread was interrupted during poll");
        // Closing the service also sets the shutdown flag, which ends this loop.
        closeService();
        }
      catch (InterruptedException ex)
        {
        _logger.debug("watch service thread was interrupted during poll");
        closeService();
        }
      catch (Exception ex)
        {
        // Other errors are logged only at debug level and the loop keeps polling.
        if (_logger.isDebugEnabled())
          _logger.error(BasicException.stringify(ex));
        }
      }
    
    // Reached after stop() sets the flag; closeService does nothing if the service is already
    // closed.
    closeService();
    
    // Cleared so a later start can spawn a new worker.
    _worker = null;
    }
  
  protected boolean doShutdown()
    {
    return _shutdown;
    }

  /**
   * Shared by both loops: setting it true ends runFsMonitor and runProcessEvents at their next
   * check.
   */
  protected void doShutdown(boolean enable)
    {
    _shutdown = enable;
    }
  
  private void closeService()
    {
    // _service is set to null before close, so getService creates a new service rather than
    // returning the closed one; the flag is then set so both loops stop.
    WatchService service = _service;
    if (service != null)
      {
      try
        {
        _logger.debug("stopping WatchService");
        _service = null;
        service.close();
        doShutdown(true);
        }
      catch (IOException ex)
        {
        throw BasicException.raise(ex);
        }
      }
    }

  /**
   * Collects changed paths until a quiet period, then dispatches the gathered events to their sinks.
   */
  private void runProcessEvents()
    {
    // Starts true so an empty first batch dispatches nothing; it turns false once any path arrives
    // and true again after the dispatch.
    boolean idle = true;
    
    // Gathers changed paths across batches until a quiet one; LinkedHashMap keeps first-seen order
    // and merges repeats of a path into one event.
    Map<String, Collection<FsEventSink>> detected = new LinkedHashMap<String, Collection<FsEventSink>>();

    while (!doShutdown())
      {
      try
        {
        // An empty result is treated as the quiet period that triggers dispatch.
        List<String> paths = _events.takeAll(250);
        
        if (paths.size() > 0)
          {
          idle = false;
          
          synchronized (_sinkMap)
            {
            for (String path : paths)
              {
              for (Entry<String, Set<FsEventSink>> entry : _sinkMap.entrySet())
                {
                // Plain string prefix match: a sink registered for /src receives /src/a.js and
                // also /srcgen/b.js. Sinks from every matching registration are merged per path.
                if (path.startsWith(entry.getKey()))
                  {
                  Collection<FsEventSink> sinks = detected.get(path);
                  if (sinks == null)
                    {
                    sinks = new LinkedHashSet<FsEventSink>();
                    detected.put(path, sinks);
                    }
                  
                  sinks.addAll(entry.getValue());
                  }
                }
              }
            }
          }
        else
          {
          // Dispatch happens only on the first empty batch after activity, so a burst of changes
          // becomes one event per path.
          if (!idle)
            {
            idle = true;
            
            for (String path : detected.keySet())
              _logger.debug("Detected change to : {}", path);

            for (Entry<String, Collection<FsEventSink>> entry : detected.entrySet())
              {
              String path = entry.getKey();
              Collection<FsEventSink> handlers = entry.getValue();
              
              // Build the event
              //
              boolean exists = new File(path).exists();
              // Existence was checked at dispatch time, so a path created and then deleted within
              // one burst is reported as not existing.
              FsEvent event = new FsEvent(path, exists);
              
              // Dispatch the event to the implemented handlers
              //
              for (FsEventSink handler : handlers)
                {
                // A failing sink is logged and skipped so the remaining sinks and paths still get
                // their events.
                try
                  {
                  handler.process(event);
                  }
                catch (Exception ex)
                  {
                  if (_logger.isDebugEnabled())
                    _logger.error(BasicException.stringify(ex));
                  }
                }
              }
            
            // Cleared after dispatch so each gathered change is delivered once.
            detected.clear();
            
            // Runs on this thread after each dispatched burst, not on every empty batch.
            if (_idleHandler != null)
              _idleHandler.run();
            }
          }
        }
      catch (ExInterrupted ex)
        {
        // Interrupting the dispatch thread sets the shared flag, which also ends the watch loop at
        // its next check.
        doShutdown(true);
        }
      catch (Exception ex)
        {
        if (_logger.isDebugEnabled())
          _logger.error(BasicException.stringify(ex));
        }
      }
    }
  
  /**
   * Only clears the flag and spawns the watch thread; sinks receive events only while run's
   * dispatch loop is active.
   */
  public void start()
    {
    doShutdown(false);
    
    // A worker that is still running is kept rather than replaced.
    if (_worker == null)
      _worker = ThreadUtil.spawn(new Runnable()
        {
        public void run()
          {
          runFsMonitor();
          }
        });
    }
  
  /**
   * Only sets the flag; the watch thread can stay blocked in take until another event arrives.
   */
  public void stop()
    {
    doShutdown(true);
    }
  
  /**
   * Blocks the calling thread: starts the watch thread, runs the dispatch loop here until
   * shutdown, then sets the flag so the watch thread exits too.
   */
  public void run()
    {
    doShutdown(false);
    
    start();

    runProcessEvents();

    stop();
    }

  /**
   * @return the idleHandler
   */
  public Runnable getIdleHandler()
    {
    return _idleHandler;
    }

  /**
   * @param idleHandler the idleHandler to set
   */
  public void setIdleHandler(Runnable idleHandler)
    {
    // Read by the dispatch loop after each dispatched burst; a null handler is skipped.
    _idleHandler = idleHandler;
    }
  
  }
