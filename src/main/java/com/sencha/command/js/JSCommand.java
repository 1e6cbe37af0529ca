/*
 * Runs one or more comma-separated JavaScript files in a JavaScriptHost, first exposing the extra
 * arguments as $args, the working directory as $curdir and the parent command as sencha; the files
 * are resolved against that directory.
 */
package com.sencha.command.js;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.util.JavaScriptHost;

import java.io.File;

@Doc("Executes arbitrary JavaScript file(s)")
public class JSCommand extends Command {
    public void execute(String files, String... arguments) {
        String[] jsFiles = files.split(",");
        String curDir = System.getProperty("user.dir");
        File baseDir = new File(curDir);
        _js.set("$args", arguments);
        _js.set("$curdir", curDir);
        _js.set("sencha", getParent());
        _js.load(baseDir, jsFiles);
    }

    public JavaScriptHost getJavaScriptHost(){
        return _js;
    }

    private final JavaScriptHost _js = new JavaScriptHost();

}
