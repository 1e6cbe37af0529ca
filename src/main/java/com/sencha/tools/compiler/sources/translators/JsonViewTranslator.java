/*
 * Generates a .js file from each .view.json file by wrapping the JSON in an Ext.define call. This
 * happens only in an app environment whose framework version is 5.0 or later. The class name comes
 * from the path relative to the entry, with separators turned into dots and the environment name
 * prepended. Output is rewritten only when it is missing or older than the source, and any text
 * before the first Ext.define in the existing output is preserved.
 */
package com.sencha.tools.compiler.sources.translators;

import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;

import org.slf4j.Logger;

public class JsonViewTranslator extends BaseTranslator {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public JsonViewTranslator(ClassPathEntry entry) {
        super(entry);
    }

    @Override
    public boolean isSourceFile(String filePath) {
        // The path is not examined; acceptance depends only on the environment.
        if (isValidEnvironment()) {
            return true;
        }
        return false;
    }

    @Override
    public String getJsFilePath(String filePath) {
        // Example: a/Main.view.json becomes a/Main.js. A path without .view.json makes lastIndexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        return filePath.substring(0, filePath.lastIndexOf(".view.json")) + ".js";
    }

    @Override
    public void convertToJs(String filePath) {
        filePath = PathUtil.normalizePathCharacters(filePath);
        String jsFile = getJsFilePath(filePath);
        File source = new File(filePath);
        File dest = new File(jsFile);
        // The source is rebuilt when the output is missing or the source's modification time is
        // strictly newer.
        if (!dest.exists() || source.lastModified() > dest.lastModified()) {

            _logger.info("Building view json file {} to {}", filePath, jsFile);
            String subPath = getSubPath(filePath);
            // Example: sub-path view/Main.view.json with environment name App gives the class name
            // App.view.Main.
            String className = subPath.replace(".view.json", "").replace(File.separator, ".");
            String envName = getBuildEnvironment().getEnvironmentName();
            className = envName + "." + className;
            // Placeholder {0} receives the class name and {1} receives the raw JSON text.
            String tpl = "Ext.define(\"{0}\",{1});" + StringUtil.NewLine;
            String content = FileUtil.readUnicodeFile(source);
            String currentContent = dest.exists() ? FileUtil.readUnicodeFile(dest) : "";
            // When the output has no Ext.define, the position is 0, nothing is kept, and the whole
            // file is replaced. Otherwise the text before the first Ext.define, such as a header,
            // is kept, and everything from it onward is regenerated.
            int definePosition = currentContent.indexOf("Ext.define");
            definePosition = definePosition > -1 ? definePosition : 0;
            String newContent = currentContent.substring(0, definePosition) + StringUtil.formatTemplate(tpl, className, content);
            FileUtil.writeFile(dest, newContent);
        }

    }

    public boolean isValidEnvironment() {
        BuildEnvironment be = getBuildEnvironment();
        // Must be an app environment and a framework version of 5 or higher
        if (!(be instanceof AppEnvironment)) {
            return false;
        }

        FrameworkEnvironment fe = be.getFrameworkEnvironment();
        if (fe == null) {
            return false;
        }

        // Only versions below 5.0 are rejected, so 5.0 itself passes.
        if (fe.getVersion().isLessThan(new Version("5.0"))) {
            return false;
        }
        return true;
    }
}
