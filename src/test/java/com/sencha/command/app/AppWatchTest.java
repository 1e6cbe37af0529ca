package com.sencha.command.app;

import static org.junit.Assert.assertEquals;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.command.compile.watch.WatchContext;
import com.sencha.command.compile.watch.WatchManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "app watch" rebuilds an app made from the framework SDK stand-in when its app.js changes.
 */
public class AppWatchTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void eachRebuildWritesThePageOnce() throws Exception {
        File app = new File(_tmp.getRoot(), "app1");
        SenchaRunner.run(new Arguments("-sdk", new File("stubs/ext").getAbsolutePath(), "generate", "app", "MyApp", app.getPath()));
        // Watch runs until it is stopped, so it gets its own thread; with "-web-server false" no
        // server is started.
        Thread watch = new Thread(() -> SenchaRunner.run(new Arguments("-cwd", app.getPath(), "app", "watch", "-web-server", "false")));
        watch.start();
        // The context shows up only once watch has started; there is no upper bound on this wait.
        while (WatchManager.getInstance().getContextCount() == 0) {
            Thread.sleep(200);
        }
        WatchContext context = WatchManager.getInstance().getWatchContexts().iterator().next();
        File js = new File(app, "app.js");
        // edits until two rebuilds have run (the watcher may not see the first ones yet)
        for (int i = 0; i < 60 && context.getCompleteCount() < 2; i++) {
            FileUtil.writeFile(js, FileUtil.readFile(js) + "// change " + i + "\n");
            Thread.sleep(1000);
        }
        // Lets a rebuild that is still running finish before the watchers are stopped.
        context.waitForComplete();
        WatchManager.getInstance().stopAll();
        watch.join(30000);
        // app watch switches the JVM's default parser settings to error recovery
        AstUtil.setupDefaultEnviorns(false);
        String page = FileUtil.readFile(new File(app, "build/development/MyApp/index.html"));
        // A page written twice would hold a second "<html", so the first and last index would
        // differ. The check also passes if there is no "<html" at all (both -1).
        assertEquals(page, page.indexOf("<html"), page.lastIndexOf("<html"));
    }
}
