package com.sencha.command.theme;

import static org.junit.Assert.assertTrue;

import com.sencha.tools.generator.Generator;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The templates/theme page that "theme generate" fills, through the Generator as the command runs it.
 */
public class ThemeTemplateTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void pageLinksTheSdkAndCss() {
        Generator gen = new Generator(new File(Locator.getBaseDir(), "templates/theme").getAbsoluteFile());
        File out = _tmp.getRoot();
        gen.setTarget(out);
        gen.getContext().put("sdkPath", "../ext");
        gen.getContext().put("cssPath", "../build/theme.css");
        gen.getContext().put("basePath", out.getPath());
        gen.generate();

        String html = FileUtil.readFile(new File(out, "theme.html"));
        assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"../ext/ext-all.js\"></script>"));
        assertTrue(html, html.contains("href=\"../build/theme.css\""));
    }
}
