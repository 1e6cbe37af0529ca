package com.sencha.tools.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The watcher (the JDK's watch service on Linux) reports changes below a watched folder.
 */
public class NotificationFileWatcherServiceTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final LinkedBlockingQueue<FileEvent> _events = new LinkedBlockingQueue<FileEvent>();

    /** The next event for the file, skipping those for other paths (the folder itself). */
    private FileEvent next(File f) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        FileEvent ev;
        while ((ev = _events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (ev.getPath().equals(f.getCanonicalPath())) {
                return ev;
            }
        }
        return null;
    }

    @Test
    public void reportsChangesBelowTheWatchedFolder() throws Exception {
        File src = _tmp.newFolder("src");
        File sub = new File(src, "view");
        sub.mkdirs();
        File file = new File(sub, "Main.js");
        FileUtil.writeFile(file, "a");

        NotificationFileWatcherService svc = new NotificationFileWatcherService();
        svc.registerToken(new FileWatchToken(src.getPath(), new FileEventHandler() {
            public void process(FileEvent ev) {
                _events.add(ev);
            }
        }));
        final CountDownLatch started = new CountDownLatch(1);
        svc.start(new Runnable() {
            public void run() {
                started.countDown();
            }
        });
        try {
            started.await(10, TimeUnit.SECONDS);
            FileUtil.writeFile(file, "changed");
            FileEvent ev = next(file);
            assertNotNull("change seen", ev);
            assertEquals(FileEvent.Type.MODIFIED, ev.getType());

            // a new folder is watched too, so a file made in it is seen
            File made = new File(src, "store/Users.js");
            made.getParentFile().mkdirs();
            Thread.sleep(500);
            FileUtil.writeFile(made, "new");
            assertNotNull("creation in a new folder seen", next(made));

            file.delete();
            ev = next(file);
            assertNotNull("deletion seen", ev);
            assertEquals(FileEvent.Type.DELETED, ev.getType());
        } finally {
            svc.shutdown();
            svc.waitForShutdown(5000);
        }
    }
}
