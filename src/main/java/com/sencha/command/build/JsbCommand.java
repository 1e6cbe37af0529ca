/*
 * Builds a legacy JSB3 project by passing the project file, deploy directory and no-compression
 * flag, which are set through the option setters, to JsbBuilder.processBuild together with two
 * fixed false arguments.
 */
package com.sencha.command.build;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseDebugCommand;
import com.sencha.tools.compiler.jsb.projects.JsbBuilder;

@Private
@Doc("Builds a project from a legacy JSB3 file.")
public class JsbCommand extends BaseDebugCommand
{
    public void execute() {
        JsbBuilder builder = new JsbBuilder();
        builder.processBuild(_projectFile,
                             _deployDir,
                             _nocompress,
                             false,
                             false);
    }
    
    @Doc("The jsb that contains all your project files")
    public void setProjectFile(String jsbFile)
    {
        _projectFile = jsbFile;
    }

    @Doc("The directory into which the all-classes.js file will be generated")
    public void setDeployDir(String dir)
    {
        _deployDir = dir;
    }
    
    @Doc("Disable compression for this build")
    public void setNocompress(boolean nocompress)
    {
        _nocompress = nocompress;
    }

    /**
     * Options that are not set keep these defaults, so execute then passes null paths and a false
     * nocompress flag.
     */
    private String _projectFile = null;
    private String _deployDir = null;
    private boolean _nocompress = false;
}
