/*
 * Implements a WatchService on macOS over FSEvents. register stores one key per resolved
 * directory, and synchronizeRegistrations rebuilds the single native stream over those directories
 * on its own run-loop thread. The native callback runs on that thread and passes each changed path
 * to onEvent, which finds the owning key and records the event there. A key with new events joins
 * the _signalled queue, where poll and take pick it up. All shared state is guarded by this
 * service's monitor.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.BasicException;
import com.sencha.jna.mac.Carbon;
import com.sencha.jna.mac.Carbon.CFArrayRef;
import com.sencha.jna.mac.Carbon.CFIndex;
import com.sencha.jna.mac.Carbon.CFRunLoopRef;
import com.sencha.jna.mac.Carbon.CFStringRef;
import com.sencha.jna.mac.Carbon.FSEventStreamCallback;
import com.sencha.jna.mac.Carbon.FSEventStreamRef;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ThreadUtil;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * macOS watch service over FSEvents (jna/mac/Carbon). One stream watches every registered
 * directory and its whole tree; an event is handed to the key of the deepest registered directory
 * that holds the changed path, with the path relative to that directory as its context, as the
 * JDK's watch service does. A stream's path list is fixed, so registrations take effect when
 * synchronizeRegistrations rebuilds the stream.
 */
public class FSEventWatchService implements WatchService {

    /**
     * The same logger serves the service and its keys.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Seconds FSEvents may gather events before calling back.
     */
    private static final double LATENCY = 0.1;

    /**
     * Maps each resolved directory string to its key, in registration order; a duplicate
     * registration finds its key here.
     */
    private final Map<String, FSEventWatchKey> _keys = new LinkedHashMap<String, FSEventWatchKey>();
    /**
     * Keys that have events waiting for a consumer; a key is queued at most once until its reset.
     */
    private final LinkedBlockingQueue<FSEventWatchKey> _signalled = new LinkedBlockingQueue<FSEventWatchKey>();
    private volatile boolean _closed = false;
    /**
     * Set when the directory set changes; cleared by synchronizeRegistrations when it rebuilds the
     * stream.
     */
    private boolean _pending = false;

    /**
     * The stream, run loop and thread are set together by startStream and cleared together by
     * stopStream.
     */
    private FSEventStreamRef _stream;
    private CFRunLoopRef _runLoop;
    private Thread _loopThread;
    /**
     * Held here so the native side never calls back into a collected object.
     */
    private final FSEventStreamCallback _callback = new FSEventStreamCallback() {
        // Runs on the run-loop thread and turns the native arrays of numEvents paths and flags
        // into Java arrays. Each path is then paired with its flag in onEvent.
        public void invoke(FSEventStreamRef streamRef, Pointer info, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds) {
            int count = numEvents.intValue();
            String[] paths = eventPaths.getStringArray(0, count);
            int[] flags = eventFlags.getIntArray(0, count);
            for (int i = 0; i < count; i++) {
                onEvent(paths[i], flags[i]);
            }
        }
    };

    public FSEventWatchService() {
        _logger.debug("creating FSEvents WatchService adapter");
    }

    /**
     * Adds the directory to the watched set; the stream picks it up on the next
     * synchronizeRegistrations (take and poll also call it).
     */
    public synchronized WatchKey register(Path path, Kind<?>[] events, Modifier... modifiers) {
        checkOpen();
        // If toRealPath fails, for example on a missing directory, the normalized absolute path is
        // kept as the key.
        Path real = path.toAbsolutePath().normalize();
        try {
            // FSEvents reports resolved paths (/private/var rather than /var)
            real = real.toRealPath();
        }
        catch (IOException ex) {
            _logger.debug("cannot resolve {}", path);
        }
        String dir = real.toString();
        FSEventWatchKey key = _keys.get(dir);
        // Only a directory not seen before marks the stream stale; registering it again just
        // merges the event kinds.
        if (key == null) {
            key = new FSEventWatchKey(real);
            _keys.put(dir, key);
            _pending = true;
        }
        key.addKinds(events);
        return key;
    }

    /**
     * Rebuilds the stream over the current directory set when registrations changed since the
     * last call.
     */
    public synchronized void synchronizeRegistrations() {
        if (!_pending || _closed) {
            return;
        }
        // Cleared before rebuilding, so a registration made after this call marks the stream stale
        // again.
        _pending = false;
        stopStream();
        // With no keys left, no stream is started and no events arrive.
        if (!_keys.isEmpty()) {
            startStream(new ArrayList<String>(_keys.keySet()));
        }
    }

    private void startStream(final List<String> dirs) {
        _logger.debug("starting FSEvents stream over {}", dirs);
        // The latch holds the caller until the new thread has created, scheduled and started the
        // stream. The made array carries the stream and loop out of the Runnable.
        final CountDownLatch started = new CountDownLatch(1);
        final Object[] made = new Object[2];
        _loopThread = ThreadUtil.spawn(new Runnable() {
            public void run() {
                Carbon carbon = Carbon.INSTANCE;
                Pointer[] values = new Pointer[dirs.size()];
                for (int i = 0; i < values.length; i++) {
                    // Each directory becomes a CoreFoundation string, and their pointers fill the
                    // native array handed to FSEventStreamCreate.
                    values[i] = CFStringRef.toCFString(dirs.get(i)).getPointer();
                }
                CFArrayRef pathArray = carbon.CFArrayCreate(null, values, CFIndex.valueOf(values.length), null);
                FSEventStreamRef stream = carbon.FSEventStreamCreate(Pointer.NULL, _callback, Pointer.NULL, pathArray,
                        Carbon.kFSEventStreamEventIdSinceNow, LATENCY,
                        Carbon.kFSEventStreamCreateFlagNoDefer | Carbon.kFSEventStreamCreateFlagFileEvents);
                CFRunLoopRef loop = carbon.CFRunLoopGetCurrent();
                carbon.FSEventStreamScheduleWithRunLoop(stream, loop, CFStringRef.toCFString("kCFRunLoopDefaultMode"));
                carbon.FSEventStreamStart(stream);
                made[0] = stream;
                made[1] = loop;
                started.countDown();
                // Returns when stopStream stops this loop.
                carbon.CFRunLoopRun();
            }
        });
        try {
            // Once the latch opens, made holds both references, so _stream and _runLoop are valid
            // when startStream returns.
            started.await();
            _stream = (FSEventStreamRef) made[0];
            _runLoop = (CFRunLoopRef) made[1];
        }
        catch (InterruptedException ex) {
            throw BasicException.raise(ex);
        }
    }

    private void stopStream() {
        if (_stream != null) {
            Carbon carbon = Carbon.INSTANCE;
            // The stream is stopped, invalidated and released before its run loop is stopped.
            // Stopping the loop makes CFRunLoopRun return on the loop thread, which then ends.
            carbon.FSEventStreamStop(_stream);
            carbon.FSEventStreamInvalidate(_stream);
            carbon.FSEventStreamRelease(_stream);
            carbon.CFRunLoopStop(_runLoop);
            _stream = null;
            _runLoop = null;
            _loopThread = null;
        }
    }

    /**
     * Queues the event on the key of the deepest registered directory holding the path.
     */
    synchronized void onEvent(String path, int flags) {
        // Runs under the service monitor, so findKey reads _keys safely from the run-loop thread.
        FSEventWatchKey key = findKey(path);
        if (key == null) {
            _logger.debug("no watch key for FSEvent on {}", path);
            return;
        }
        Kind<Path> kind;
        // Removal is tested first, so a flag with both the removed and created bits set yields
        // ENTRY_DELETE.
        if ((flags & Carbon.kFSEventStreamEventFlagItemRemoved) != 0) {
            kind = StandardWatchEventKinds.ENTRY_DELETE;
        }
        else if ((flags & Carbon.kFSEventStreamEventFlagItemCreated) != 0) {
            kind = StandardWatchEventKinds.ENTRY_CREATE;
        }
        else {
            kind = StandardWatchEventKinds.ENTRY_MODIFY;
        }
        // The changed path is absolute, so resolve returns it as is; with key dir /w/proj and path
        // /w/proj/src/a.js the context is src/a.js.
        Path context = key._dir.relativize(key._dir.resolve(path));
        key.signal(kind, context);
    }

    FSEventWatchKey findKey(String path) {
        FSEventWatchKey best = null;
        int bestLen = -1;
        for (Map.Entry<String, FSEventWatchKey> e : _keys.entrySet()) {
            String dir = e.getKey();
            // The trailing "/" stops /ab/x from matching a key for /a. With keys /a and /a/b, the
            // path /a/b/c.txt matches both, and the longer /a/b wins.
            boolean within = path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/");
            if (within && dir.length() > bestLen && e.getValue().isValid()) {
                best = e.getValue();
                bestLen = dir.length();
            }
        }
        return best;
    }

    private void checkOpen() {
        if (_closed) {
            throw new ClosedWatchServiceException();
        }
    }

    @Override
    public WatchKey poll() {
        checkOpen();
        // Applies any pending registrations before looking for keys, so newly registered
        // directories start being watched when the consumer next polls.
        synchronizeRegistrations();
        return _signalled.poll();
    }

    @Override
    public WatchKey poll(long timeout, TimeUnit unit) throws InterruptedException {
        checkOpen();
        synchronizeRegistrations();
        WatchKey key = _signalled.poll(timeout, unit);
        // Checked again after the wait, so a close during it raises ClosedWatchServiceException
        // instead of returning a key.
        checkOpen();
        return key;
    }

    @Override
    public WatchKey take() throws InterruptedException {
        // Polls in short steps so a close from another thread ends the wait.
        WatchKey key = null;
        while (key == null) {
            // poll throws once the service is closed, which ends this loop.
            key = poll(250, TimeUnit.MILLISECONDS);
        }
        return key;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!_closed) {
            _closed = true;
            stopStream();
            for (FSEventWatchKey key : _keys.values()) {
                // Keys are marked invalid before the map is cleared, so reset on any of them
                // returns false afterwards.
                key._valid = false;
            }
            _keys.clear();
        }
    }

    /**
     * The key of one registered directory; events gather until pollEvents, and a key is queued
     * again only after reset, as with the JDK's keys.
     */
    public class FSEventWatchKey implements WatchKey {
        /**
         * _kinds holds the event kinds requested over all registrations of this directory. _events
         * collects events until pollEvents.
         */
        private final Path _dir;
        private final List<Kind<?>> _kinds = new ArrayList<Kind<?>>();
        private List<WatchEvent<?>> _events = new ArrayList<WatchEvent<?>>();
        private volatile boolean _valid = true;
        private boolean _signalled = false;

        FSEventWatchKey(Path dir) {
            _dir = dir.toAbsolutePath().normalize();
        }

        synchronized void addKinds(Kind<?>[] kinds) {
            for (Kind<?> k : kinds) {
                if (!_kinds.contains(k)) {
                    _kinds.add(k);
                }
            }
        }

        synchronized void signal(Kind<Path> kind, Path context) {
            if (!_kinds.contains(kind)) {
                return;
            }
            // Events of kinds that were never registered are dropped above. Only the first event
            // since the last reset queues the key.
            _events.add(new KQueueWatchService.KQueueWatchEvent(context, kind));
            if (!_signalled) {
                _signalled = true;
                FSEventWatchService.this._signalled.add(this);
            }
        }

        @Override
        public boolean isValid() {
            return _valid;
        }

        @Override
        public synchronized List<WatchEvent<?>> pollEvents() {
            List<WatchEvent<?>> events = _events;
            // The gathered list is handed over whole and replaced, so each event is returned by
            // pollEvents once.
            _events = new ArrayList<WatchEvent<?>>();
            return events;
        }

        @Override
        public synchronized boolean reset() {
            if (!_valid) {
                return false;
            }
            // A key that gathered events while it was being processed is queued again right away.
            // Otherwise it waits for the next signal.
            _signalled = !_events.isEmpty();
            if (_signalled) {
                FSEventWatchService.this._signalled.add(this);
            }
            return true;
        }

        @Override
        public void cancel() {
            synchronized (FSEventWatchService.this) {
                // Removing the directory and setting _pending makes the next
                // synchronizeRegistrations rebuild the stream without it.
                _valid = false;
                _keys.remove(_dir.toString());
                _pending = true;
            }
        }

        @Override
        public Watchable watchable() {
            return _dir;
        }
    }
}
