package com.sencha.util.fs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FsMonitor hands a burst of changes to the sink registered for the folder.
 */
public class FsMonitorTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void changedFileReachesTheSink() throws Exception {
        File dir = _tmp.newFolder("app");
        File file = new File(dir, "app.js");
        FileUtil.writeFile(file, "a");
        final LinkedBlockingQueue<FsEvent> events = new LinkedBlockingQueue<FsEvent>();
        final FsMonitor monitor = new FsMonitor();
        monitor.register(dir.getPath(), new FsEventSink() {
            public void process(FsEvent ev) {
                events.add(ev);
            }
        });
        Thread t = new Thread(new Runnable() {
            public void run() {
                monitor.run();
            }
        });
        t.start();
        try {
            Thread.sleep(500);
            FileUtil.writeFile(file, "b");
            FsEvent ev = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("change seen", ev);
            assertTrue(ev.getPath(), ev.getPath().endsWith("app.js"));
            assertTrue(ev.getExists());
        } finally {
            monitor.stop();
            t.join(5000);
        }
    }
}
