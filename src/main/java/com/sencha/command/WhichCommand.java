/*
 * Prints the base folder of the running Sencha Cmd after checking that the build environment is
 * compatible with this Cmd version. When an output file is set, it also writes that folder as a
 * single name=value property line.
 */
package com.sencha.command;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;

@Doc("Displays the path to the current version of Sencha Cmd")
public class WhichCommand extends BaseSenchaCommand {

    private String _output;

    public String getOutput() {
        return _output;
    }

    @Doc("Name of an output property file to write the location as a property")
    public void setOutput(String output) {
        this._output = output;
    }

    public String getProperty() {
        return _property;
    }

    @Doc("Name of the property to write to the output property file for the location")
    public void setProperty(String property) {
        this._property = property;
    }

    public void execute() {
        BuildEnvironment be = getBuildEnvironment();
        be.assertCompatibleCmdVersion();

        String dir = Locator.getBaseDir();
        System.out.println(dir);

        if (_output != null) {
            // With the default property name and base /opt/Cmd/6.2.0, this writes
            // "cmd.dir=/opt/Cmd/6.2.0" and replaces the file's contents.
            FileUtil.writeFile(new File(_output), (_property + "=" + dir + "\n"));
        }

    }

    /**
     * Used as the property name unless setProperty is called.
     */
    private String _property = "cmd.dir";

}
