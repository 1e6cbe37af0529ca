/*
 * Adapts BSD kqueue, called through JNA into libc, to the java.nio.file WatchService interface by
 * watching single files through open descriptors. register stores a key under its canonical path
 * string and queues it. Each pass of take() first adds queued keys to the kqueue with kevent64,
 * then blocks in a kernel poll for one event, maps the event's ident back to its key and returns
 * that key holding one event. A watched temp file is touched by register and close so a blocked
 * poll wakes up to pick up new keys or see the closed flag. Only take is implemented; both poll
 * methods throw.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.jna.bsd.BSDLibc;
import com.sencha.jna.bsd.BSDLibc.EventTypeFlags;
import com.sencha.jna.bsd.BSDLibc.kevent;
import com.sencha.jna.bsd.BSDLibc.kevent64;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BlockingBuffer;
import com.sencha.util.Pair;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;

public class KQueueWatchService implements WatchService {
  	
	private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Descriptor returned by kqueue(); every kevent64 call goes through it, and close() releases
     * it.
     */
    private int _kqueueHandle;
  
	private volatile boolean _closed = false;

	/**
	 * Keys waiting to enter the kqueue; register adds to it and registerPendingFiles drains it at
	 * the top of each take loop.
	 */
	private BlockingBuffer<KQueueWatchKey> _pendingKeys = new BlockingBuffer<KQueueWatchKey>();
	
	/**
	 * Keyed by path string, so registering the same path again reuses its key and merges the new
	 * event kinds into it.
	 */
	private Map<String, KQueueWatchKey> _watchKeys = new HashMap<String, KQueueWatchKey>();
	/**
	 * Keyed by the descriptor as a long so it can be looked up directly with a kevent64 ident.
	 */
	private Map<Long, KQueueWatchKey> _keysByFd = new HashMap<>();
	
	/**
	 * Key for the temp file; take swallows its events because they only exist to end the kernel
	 * poll.
	 */
	private KQueueWatchKey _interruptKey;
	int _loopInterruptFd;
	File _loopInterruptFile;
	
	/**
	 * True only while pollKEvent is inside the blocking kevent64 call.
	 */
	private volatile boolean _polling = false;
	
	public KQueueWatchService(){
		
		_logger.debug("creating KQueue WatchService adapter");
		
		/**
		  * Set up the main watch service loop interrupt with 
		  * a synthetic file system notification pair (using a 
		  * temp file)
		  */
		try {
		
		  // kqueue returns -1 on failure, with the reason left in errno and read through
		  // Native.getLastError.
		  _kqueueHandle = BSDLibc.INSTANCE.kqueue();
		  if(_kqueueHandle == -1){
			  final String message = StringUtil.formatTemplate("could not create kqueue : {0} {1}", 
																 Native.getLastError(), 
																 BSDLibc.INSTANCE.strerror(Native.getLastError()));
			  throw new BasicException(message);
		  }
		  
		  _loopInterruptFile = File.createTempFile("__kqueue_interrupt_control", ".sync");
		  _loopInterruptFile.createNewFile();
		  _loopInterruptFile.deleteOnExit();
		  // Goes through the normal register path, so the interrupt file is only added to the
		  // kqueue on the first take.
		  _interruptKey = (KQueueWatchKey) this.register(_loopInterruptFile, new WatchEvent.Kind[] { ENTRY_MODIFY} );
		  
		} catch(Exception ex){
			// Any failure, including the IOException from createTempFile, is rethrown wrapped.
			throw BasicException.raise(ex);
		}
	
	}
	
	@Override
	public void close() throws IOException {
		// The flag makes close idempotent; a second call does nothing.
		if(!_closed){
		  _closed = true;
		  // Wakes a blocked take, which skips the interrupt event, sees _closed and returns null.
		  this.interruptKernelPoll();
		  for(KQueueWatchKey key: _watchKeys.values())
		  	key.close();
		  _watchKeys.clear();
		  _keysByFd.clear();
		  BSDLibc.INSTANCE.close(_kqueueHandle);
		  _loopInterruptFile.delete();
		}
	}

	@Override
	public WatchKey poll() {
		throw new NotImplementedException();
	}

	@Override
	public WatchKey poll(long timeout, TimeUnit unit) throws InterruptedException {
		throw new NotImplementedException();
	}
 
	private void interruptKernelPoll(){
		_logger.debug("Interrupting kernel poll");
		// Changing the modification time raises NOTE_ATTRIB, which is in the ENTRY_MODIFY mask the
		// interrupt file was registered with.
		_loopInterruptFile.setLastModified(System.currentTimeMillis());
	}
	public WatchKey register(String path, Kind<?>[] events,	Modifier... modifiers) {
		return this.register(Paths.get(PathUtil.getCanonicalPath(path)), events, modifiers);
	}

	public WatchKey register(File path, Kind<?>[] events, Modifier... modifiers) {
		return this.register(Paths.get(PathUtil.getCanonicalPath(path)), events, modifiers);
	}

	/**
	 * The returned key is not valid yet; its file is only opened when registerPendingFiles runs
	 * inside take.
	 */
	public WatchKey register(Path path, Kind<?>[] events, Modifier... modifiers) {
		
		_logger.debug("Adding pending kqueue watch path {}", path.toString());
		
		KQueueWatchKey key = _watchKeys.get(path.toString());

		if(key == null){
		  key = new KQueueWatchKey(path);
		  _watchKeys.put(path.toString(), key);
		}
		
		key.addEventKinds(events);
		_pendingKeys.add(key);
		
		/*
		 * Interrupt the kernal level poll. 
		 * 
		 * When the kernel level poll is restarted the key will
		 * actually be registered
		 * 
		 */
		this.interruptKernelPoll();
		
		return key;
		
	}
  	
	public void registerPendingFiles(){
		
		// One struct is reused for every pending key; write() copies its Java fields into native
		// memory before each kernel call.
		BSDLibc.kevent64 modificationEvent = new BSDLibc.kevent64();
		
		modificationEvent.write(); 
		Pointer modificationEventPtr = modificationEvent.getPointer();
		
		/*
		 * register all pending keys with the kqueue
		 */
		for(KQueueWatchKey key:_pendingKeys.drainAvailable()){
		
		  _logger.debug("Registering kqueue watch path {}", key.watchable().toString());
		  try {
		    // createKEvent opens the file; if that throws a RuntimeException the error is logged
		    // and the key leaves the queue without being registered.
		    modificationEvent.set(key.createKEvent());
		  } catch(RuntimeException ex){
		    _logger.error(BasicException.stringify(ex));
		    continue;
		  }
		  modificationEvent.write(); 
		  // A changelist of one and an empty event list make the call return as soon as the change
		  // is applied; 0 means success, -1 means errno holds the error.
		  int ret = BSDLibc.INSTANCE.kevent64(_kqueueHandle, modificationEventPtr, 1, Pointer.NULL, 0, 0, Pointer.NULL);
		  if(ret != 0){
			  int error = ret;
			  if(ret == -1)
				 error = Native.getLastError();
		      final String message = StringUtil.formatTemplate("kevent modification failure code \"{1} : {2}\" for \"{0}\"", key.watchable().toString(), error, BSDLibc.INSTANCE.strerror(error));
		      _logger.error(message);
		  }
		  _keysByFd.put(key.getFileDescriptor(), key);
		}

	}
	
	private Pair<Integer, kevent64> pollKEvent(kevent64 event){
		
		_logger.debug("beginning event poll now...");
		
		Pointer eventPtr = event.getPointer();
		
		// set whether or not we're polling
		this._polling = true;
		_logger.debug("polling kqueue ...");
		// No changes and room for one event, with a NULL timeout, so this blocks until an event or
		// a signal; it returns 1, 0 or -1.
		int code = BSDLibc.INSTANCE.kevent64(_kqueueHandle, Pointer.NULL, 0, eventPtr , 1, 0 , Pointer.NULL);
		this._polling = false;
		// read the polled event back from native memory.
		event.read();
		
		return new Pair<Integer, kevent64>(code, event); 
		
	}
	
	public WatchKey take() throws InterruptedException {

		
		_logger.debug("take called!!, closed is {}", _closed);
		
		KQueueWatchKey  key = null;
		
		BSDLibc.kevent64 pollevent = new kevent64();
		
		// The loop ends only by returning a key, by throwing, or once _closed is set, which yields
		// null.
		while(!_closed){
			
			this.registerPendingFiles();

			Pair<Integer, kevent64> result = pollKEvent(pollevent);
			
			int code = result.getLeft().intValue();
			final kevent64 event = result.getRight();
			
			if(code < 0){
				int errcode = Native.getLastError() ;
				final String message = StringUtil.formatTemplate("error polling kqueue : {0} {1}", errcode, BSDLibc.INSTANCE.strerror(errcode)); 
				if(_logger.isDebugEnabled())
					_logger.error(message);
				// EINTR
				if(errcode == 4){
					continue;
				} else {
				    throw new BasicException(message).raise();
				}
			} else {
				if(code > 0){
					
					final long fd = event.ident;
					// ident is the descriptor set in createKEvent; events for keys already removed
					// find nothing and are only logged.
					key = _keysByFd.get(fd);
					if(key != null){
						
						_logger.debug("Get kqueue event for {}", key.watchable().toString());
						
						// events on the interrupt file only serve
						// to break the kernel poll call
						if(_interruptKey.getFileDescriptor() == event.ident)
							continue;
						
						int flags = event.fflags;
						// Delete or rename drops the key and closes its descriptor before the
						// event is loaded, so for a deleted file take returns a key with one
						// ENTRY_DELETE event whose reset() gives false.
						if(EventTypeFlags.NOTE_DELETE.isSet(flags) || EventTypeFlags.NOTE_RENAME.isSet(flags)){
							this.remove(key);
						} 
						key.load(event);
						return key;
					}  else {
						_logger.debug("Failed to lookup watch key for event id {}", event.ident);
					}
						
				}
			}

		}

		return null;
	}
	
	/**
	 * Closing the descriptor also removes its registration from the kqueue.
	 */
	protected void remove(KQueueWatchKey key){
		
		_logger.debug("Removing kqueue watch path {}", key.watchable().toString());
		_watchKeys.remove(key.watchable().toString());
		_keysByFd.remove(key.getFileDescriptor());
		key.close();
		
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    public void finalize()
    {
        // Lets an unreferenced service release its kqueue and descriptors; errors are only logged
        // at debug level.
        try	{
            try	{
            	close();
            	}	catch(Exception	ex){
        	       if(_logger.isDebugEnabled())
                	   _logger.error(BasicException.stringify(ex));
            	}
        } finally {
        }
    }
  
  /**
   * One key per watched path, holding a lazily opened descriptor, the requested event kinds and a
   * queue of events waiting for pollEvents.
   */
  public static class KQueueWatchKey implements WatchKey {

      private Path _watchable;
      private BlockingBuffer<WatchEvent<?>> _events = new BlockingBuffer<WatchEvent<?>>();
      private Set<Kind<?>> _registeredEventKinds = new HashSet<Kind<?>>(); 
      /**
       * Null until the file is opened and again after close; isValid and reset depend on it.
       */
      private Long _fileDescriptor;
      
      public KQueueWatchKey(Path watchable){
    	  _watchable = watchable;
      }
      
      /**
       * Kinds only accumulate; nothing removes them.
       */
      public void addEventKinds(Kind<?>... kinds){
    	  Collections.addAll(_registeredEventKinds, kinds);
      }
      
      @Override
      public boolean isValid() {
        return _fileDescriptor != null;
      }

      @Override
      public List<WatchEvent<?>> pollEvents() {
        // Drains what has been loaded so far; an empty list when nothing is queued.
        return new ArrayList<WatchEvent<?>>(_events.drainAvailable());
      }

      @Override
      public boolean reset() {
        // Nothing is requeued here; the result only reports whether the descriptor is still open.
        return isValid();
      }

      @Override
      public void cancel() {
       
      }

	@Override
	public Watchable watchable() {
		return _watchable;
	}
	
	public void load(kevent event){
		_events.add(new KQueueWatchEvent(_watchable, event));
	}
	
	public void load(kevent64 event){
		_events.add(new KQueueWatchEvent(_watchable, event));
	}
	
	/**
	 * ENTRY_MODIFY maps to attribute, write, revoke, link and extend notes and ENTRY_DELETE to
	 * delete and rename; any other kind adds no bits, so a key holding only ENTRY_CREATE gets a
	 * mask of 0.
	 */
	private static int getEventMask(Kind<?>... kinds){
		
		int flags = 0;
		
		for(Kind<?> kind: kinds){
			
			if(kind == ENTRY_MODIFY){
				flags |= EventTypeFlags.NOTE_ATTRIB.getValue() | 
						 EventTypeFlags.NOTE_WRITE.getValue()  | 
						 EventTypeFlags.NOTE_REVOKE.getValue() |
						 EventTypeFlags.NOTE_LINK.getValue() |
						 EventTypeFlags.NOTE_EXTEND.getValue();
			} 
			if (kind == ENTRY_DELETE) {
				flags |= EventTypeFlags.NOTE_DELETE.getValue() | EventTypeFlags.NOTE_RENAME.getValue();
			}
			
		}
		
		return flags;
		
	}
	
	/**
	 * Opens the path once with O_EVTONLY, for event notification only, and caches the descriptor
	 * for later calls.
	 */
	public long getFileDescriptor(){
		
		if(_fileDescriptor == null){
		// open the file now and get a handle to it
		    int fd = BSDLibc.INSTANCE.open(_watchable.toString(), BSDLibc.FOpenFlags.O_EVTONLY.getValue(), 0);

			if(fd == 0){
				throw new ExNotFound("File not found : {0}", _watchable.toString());
			} else if(fd == -1){
				int error = Native.getLastError();
		        final String message = StringUtil.formatTemplate("kevent modification failure code \"{1} : {2}\" for \"{0}\"", watchable().toString(), error, BSDLibc.INSTANCE.strerror(error));
		        _logger.error(message);
			    throw new ExFile(message);
			}
			
		    _fileDescriptor = new Long(fd);

		}
		
		return _fileDescriptor.intValue();
		
	}
	
	public kevent64 createKEvent(){
		
		/**
		 * empty flag flags data udata
 		 */		
		BSDLibc.kevent64 event = new kevent64();
		event.ident = this.getFileDescriptor();
		// EVFILT_VNODE
		event.filter = -4;
		// EV_ADD adds or updates the registration; EV_CLEAR resets its state after each delivery,
		// so a change is reported once rather than on every poll.
		event.flags = (short) (BSDLibc.EventFlags.EV_ADD.getValue() | BSDLibc.EventFlags.EV_CLEAR.getValue());

		event.fflags = getEventMask(_registeredEventKinds.toArray(new Kind[_registeredEventKinds.size()]));
		event.data = 0L;
		event.udata = 0L;
	
		return event;
		
	}
	
	/**
	 * Idempotent: the descriptor is closed once and the field cleared.
	 */
	public void close(){
		if(_fileDescriptor != null){
		 _logger.debug("Closing file handle for {}", _watchable.toString());
		 BSDLibc.INSTANCE.close(_fileDescriptor.intValue());
		 _fileDescriptor = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	public void finalize()
	{
	    close();
	}
      
  }
  
  /**
   * Wraps a single kernel notification as an event on the watched path; events are never merged.
   */
  public static class KQueueWatchEvent implements WatchEvent<Path> {
	
	  private Path _context;
	  private Kind<Path> _kind;

	  // For services that already know the kind of the change (FSEventWatchService).
	  KQueueWatchEvent(Path path, Kind<Path> kind){
		  _context = path;
		  _kind = kind;
	  }

	  public KQueueWatchEvent(Path path, kevent event){
		
		  _context = path;
		  // we don't have a very clean way to 
		  // disambiguate create and modify at this 
		  // abstraction level.
		  int fflags = event.fflags;
		  // Delete or rename outranks the modify bits: fflags holding both NOTE_WRITE and
		  // NOTE_DELETE give ENTRY_DELETE.
		  if (EventTypeFlags.NOTE_DELETE.isSet(fflags) || EventTypeFlags.NOTE_RENAME.isSet(fflags)){
			  _kind = ENTRY_DELETE;
		  } else {
			  _kind = ENTRY_MODIFY;
		  }
		  
	  }
	  
	  public KQueueWatchEvent(Path path, kevent64 event){
		
		  _context = path;
		  // we don't have a very clean way to 
		  // disambiguate create and modify at this 
		  // abstraction level.
		  int fflags = event.fflags;
		  if (EventTypeFlags.NOTE_DELETE.isSet(fflags) || EventTypeFlags.NOTE_RENAME.isSet(fflags)){
			  _kind = ENTRY_DELETE;
		  } else {
			  _kind = ENTRY_MODIFY;
		  }
		  
	  }
	
	@Override
	public Kind<Path> kind() {
		return _kind;
	}

	@Override
	public int count() {
		// Each event stands for exactly one notification.
		return 1;
	}

	@Override
	public Path context() {
		return _context;
	}
    
  }

}
