/*
 * Base for CLI command factories built from an Ant script: it keeps the script and the command
 * name. It resolves help files named "<name>.md" in the folder of the script's canonical file.
 */
package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.CommandFactory;
import com.sencha.exceptions.ExParse;
import com.sencha.util.NamedObject;
import com.sencha.util.PathUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class AbstractAntFactory extends NamedObject implements CommandFactory {

    private final AntScript _script;

    public AbstractAntFactory(AntScript script, String name) {
        super(name);
        _script = script;
    }

    protected URL getMarkdownUrl(String name) {
        File dir = PathUtil.getCanonicalFile(_script.getAntFile()).getParentFile();
        File file = new File(dir, name + ".md");
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException ex) {
            // A malformed file URL is reported as ExParse naming the file.
            throw new ExParse("Invalid URL: {0}", file);
        }
    }

    protected AntScript getAntScript() {
        return _script;
    }

}
