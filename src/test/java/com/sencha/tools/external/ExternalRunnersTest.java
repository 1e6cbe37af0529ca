package com.sencha.tools.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.tools.slicer.Model;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.ImageUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The runners start the programs of bin/PLATFORM in the install folder (the stand-ins here).
 */
public class ExternalRunnersTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void linuxOnX86AndArmPicksOneFolder() {
        String arch = System.getProperty("os.arch");
        try {
            PhantomJsRunner runner = new PhantomJsRunner();
            System.setProperty("os.arch", "aarch64");
            assertEquals("linux-x64", runner.getPlatformPath());
            System.setProperty("os.arch", "amd64");
            assertEquals("linux-x64", runner.getPlatformPath());
        } finally {
            System.setProperty("os.arch", arch);
        }
        File exe = new File(new PhantomJsRunner().getExecutablePath(), "phantomjs");
        assertEquals(new File(Locator.getBaseDir(), "bin/linux-x64/phantomjs/phantomjs").getAbsolutePath(),
                     exe.getAbsolutePath());
        assertTrue(exe.isFile());
    }

    @Test
    public void themeCaptureWritesImageAndManifest() {
        File page = new File(_tmp.getRoot(), "my theme/theme.html");
        FileUtil.writeFile(page, "<html><script type=\"application/json\" id=\"slicer-manifest\">"
            + "{\"format\":\"2.0\",\"widgets\":[{\"id\":\"btn\",\"box\":{\"x\":0,\"y\":0,\"w\":40,\"h\":30},"
            + "\"radius\":{\"tl\":4,\"tr\":4,\"br\":4,\"bl\":4},\"slices\":{\"corners\":\"btn/corners\"}}]}"
            + "</script></html>");
        File image = new File(_tmp.getRoot(), "capture.png");
        File manifest = new File(_tmp.getRoot(), "capture.json");
        String script = PathUtil.join(Locator.getBaseDir(), "screenshot-runner.js");
        // the page path is encoded as CaptureCommand does
        ExternalProcess proc = new PhantomJsRunner().run(new String[] {
            script, page.getAbsolutePath().replace(" ", "%20"), image.getAbsolutePath(), manifest.getAbsolutePath() });
        assertEquals(proc.getOutput(), 0, proc.getExitCode());
        BufferedImage img = ImageUtil.load(image);
        assertEquals(40, img.getWidth());
        assertEquals(30, img.getHeight());
        assertEquals("btn", Model.Manifest.load(manifest).widgets[0].id);
    }

    @Test
    public void precacheWritesTheServiceWorker() {
        File build = _tmp.getRoot();
        FileUtil.writeFile(new File(build, "index.html"), "<html></html>");
        FileUtil.writeFile(new File(build, "resources/app.css"), ".a{}");
        File config = new File(build, "service-worker-config.json");
        FileUtil.writeFile(config, "{\"staticFileGlobs\":[\"index.html\",\"resources/app.css\"],"
            + "\"runtimeCaching\":[{\"urlPattern\":\"/api/\"}],\"cacheId\":\"production-App@1.0\"}");
        ExtPrecacheRunner runner = new ExtPrecacheRunner();
        runner.setBaseDir(build.getAbsolutePath());
        ExternalProcess proc = runner.run(java.util.Arrays.asList(
            "--buildDir", build.getAbsolutePath(), "--config", config.getAbsolutePath()));
        assertEquals(proc.getOutput(), 0, proc.getExitCode());
        String sw = FileUtil.readFile(new File(build, "service-worker.js"));
        assertTrue(sw, sw.contains("\"resources/app.css\""));
        assertTrue(sw, sw.contains("production-App@1.0"));
    }

    @Test
    public void missingScriptFails() {
        ExternalProcess proc = new PhantomJsRunner().run(new String[] { new File(_tmp.getRoot(), "none.js").getPath() });
        assertEquals(1, proc.getExitCode());
    }

    @Test
    public void vcdiffDeltaRebuildsTheTarget() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            sb.append("Ext.define('App.view.V").append(i).append("', {});\n");
        }
        String from = sb.toString();
        String to = from.replace("V42'", "Changed42'") + "// end\n";
        File a = new File(_tmp.getRoot(), "a.js");
        File b = new File(_tmp.getRoot(), "b.js");
        File delta = new File(_tmp.getRoot(), "delta.json");
        FileUtil.writeFile(a, from);
        FileUtil.writeFile(b, to);
        ExternalProcess proc = new VcDiffRunner().run(new String[] { "encode", "-json",
            "-dictionary", a.getAbsolutePath(), "-target", b.getAbsolutePath(), "-delta", delta.getAbsolutePath(), "--stats" });
        assertEquals(proc.getOutput(), 0, proc.getExitCode());
        List<?> ops = com.sencha.util.JsonUtil.fromJson(FileUtil.readFile(delta), List.class);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ops.size(); i++) {
            Object op = ops.get(i);
            if (op instanceof String) {
                out.append(op);
            } else {
                int off = ((Number) op).intValue();
                int len = ((Number) ops.get(++i)).intValue();
                out.append(from, off, off + len);
            }
        }
        assertEquals(to, out.toString());
        assertTrue(FileUtil.readFile(delta).length() < to.length() / 4);
    }
}
