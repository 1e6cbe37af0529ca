package com.sencha.tools.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.jna.mac.Carbon;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How the macOS service hands FSEvents to keys; the native stream itself only runs on macOS.
 */
public class FSEventWatchServiceTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @SuppressWarnings("unchecked")
    private static final WatchEvent.Kind<Path>[] KINDS = new WatchEvent.Kind[] {
        StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE };

    @Test
    public void eventGoesToTheDeepestWatchedFolder() throws Exception {
        File root = _tmp.newFolder("app").getCanonicalFile();
        File view = new File(root, "view");
        view.mkdirs();
        FSEventWatchService svc = new FSEventWatchService();
        WatchKey rootKey = svc.register(root.toPath(), KINDS);
        WatchKey viewKey = svc.register(view.toPath(), KINDS);

        svc.onEvent(new File(view, "Main.js").getPath(), Carbon.kFSEventStreamEventFlagItemModified);
        svc.onEvent(new File(root, "store/Users.js").getPath(), Carbon.kFSEventStreamEventFlagItemCreated);
        svc.onEvent(new File(root, "old.js").getPath(), Carbon.kFSEventStreamEventFlagItemRemoved);

        List<WatchEvent<?>> events = viewKey.pollEvents();
        assertEquals(1, events.size());
        assertEquals(StandardWatchEventKinds.ENTRY_MODIFY, events.get(0).kind());
        assertEquals("Main.js", events.get(0).context().toString());

        events = rootKey.pollEvents();
        assertEquals(2, events.size());
        assertEquals(StandardWatchEventKinds.ENTRY_CREATE, events.get(0).kind());
        assertEquals("store/Users.js", events.get(0).context().toString());
        assertEquals(StandardWatchEventKinds.ENTRY_DELETE, events.get(1).kind());
        assertTrue(rootKey.reset());

        viewKey.cancel();
        assertTrue(!viewKey.reset());
        // with its key cancelled, the folder's changes go to the parent's key
        svc.onEvent(new File(view, "Main.js").getPath(), Carbon.kFSEventStreamEventFlagItemModified);
        assertEquals("view/Main.js", rootKey.pollEvents().get(0).context().toString());
    }
}
