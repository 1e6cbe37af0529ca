/*
 * Builds a web root holding a page that carries a slicer manifest, plus a Sass file. One Ant
 * target starts a web server, points a Sass page at it, compiles the Sass and captures the widget
 * data. The test passes when the manifest file names the button widget and the image file is not
 * empty.
 */
package com.sencha.ant;

import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * x-capture-slicer-data through "sencha ant": the Sass page (the headless browser) writes the
 * widget manifest and image and reports back to the web server's /~sass service.
 */
public class SlicerCaptureTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The timeout fails the test after 60 seconds instead of letting it hang if the capture never
     * finishes.
     */
    @Test(timeout = 60000)
    public void capturesTheSlicerData() throws Exception {
        // Canonical, so the paths handed to the build file and to the server name the same folder,
        // with symbolic links resolved.
        File root = _tmp.getRoot().getCanonicalFile();
        FileUtil.writeFile(new File(root, "index.html"), "<html><script type=\"application/json\" id=\"slicer-manifest\">"
                + "{\"widgets\":[{\"xtype\":\"button\",\"box\":{\"x\":0,\"y\":0,\"w\":40,\"h\":20}}]}</script></html>");
        FileUtil.writeFile(new File(root, "sass/app.scss"), ".b { color: red; }\n");
        File build = new File(root, "build.xml");
        // port="0" asks for any free port, and the page URL reads the chosen one back from
        // ${build.web.port}. That is why x-server comes first, and why all four tasks share the
        // refid "srv".
        FileUtil.writeFile(build, "<project name=\"slice\"><taskdef resource=\"com/sencha/ant/antlib.xml\"/><target name=\"slice\">"
                + "<x-server refid=\"srv\" port=\"0\" webroot=\"${basedir}\"><mapping path=\"${basedir}\"/></x-server>"
                + "<x-sass-page refid=\"srv\" url=\"http://127.0.0.1:${build.web.port}/index.html\"/>"
                + "<x-sass-build refid=\"srv\" input=\"${basedir}/sass/app.scss\" output=\"${basedir}/build/app.css\"/>"
                + "<x-capture-slicer-data refid=\"srv\" manifestPath=\"${basedir}/build/widgets.json\""
                + " imagePath=\"${basedir}/build/widgets.png\"/></target></project>");

        SenchaRunner.run(new Arguments("ant", "-f", build.getPath(), "slice"));
        assertTrue(FileUtil.readFile(new File(root, "build/widgets.json")).contains("\"button\""));
        assertTrue(new File(root, "build/widgets.png").length() > 0);
    }
}
