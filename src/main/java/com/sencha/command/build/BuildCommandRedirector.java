package com.sencha.command.build;

import com.sencha.cli.Arguments;
import com.sencha.cli.HelpCommand;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Syntax;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExBuild;

@Doc("Works as an alias of `sencha app build` or `sencha package build`")
public class BuildCommandRedirector extends BaseSenchaCommand
{
    // Invokes the Sencha command specified by arguments
    @Override
    public void dispatch(Arguments arguments)
    {
        // Argument processing determines which command is in use, so process
        // a copy of the arguments first
        super.dispatch(arguments.copy());
        
        if (_jsbMode)
        {
            // Construct the legacy build command with jsb details
            JsbCommand jsbCommand = getSenchaCommand().createLegacybuild();
            jsbCommand.attach(getSenchaCommand(), "build");
            jsbCommand.dispatch(arguments);
        }
        else
        {
            // Retrieve the build environment
            BuildEnvironment be = getBuildEnvironment();
            
            // May not be running in app or package scope
            if (be == null && _appOrPkgMode) {
                throw new ExBuild("No app or package environment detected").raise();
            }
            
            // Redirect to correct build command using the current context
            BaseSenchaCommand cmd = null;
            if (be != null) {
                if (be.isAppEnvironment()) {
                    cmd = getSenchaCommand().createApp().createBuild();
                } else if (be.isPackageEnvironment()) {
                    cmd = getSenchaCommand().createPackage().createBuild();
                }
                
                if (cmd != null) {
                    cmd.attach(getSenchaCommand(), "build");
                    // The redirect target uses this command's environment rather than detecting
                    // its own.
                    cmd.overrideBuildEnvironment(getBuildEnvironment());
                    cmd.dispatch(arguments);
                    return;
                }
            }
            
            // Reached when the environment is neither an app nor a package.
            HelpCommand help = getSenchaCommand().createHelp();
            help.attach(getSenchaCommand(), "build");
            help.execute("build");
        }
    }
    
    @Syntax("[options] [theme|locale|build]... [environment (only for apps)]")
    public void execute()
    {
    }
    
    // Redirect Destination Tracking
    
    private void setJsbMode(boolean enable)
    {
        // set the mode
        _jsbMode = enable;
        // The two flags are always opposites once any jsb-only option is set.
        _appOrPkgMode = !enable;
    }
    private boolean _jsbMode = false;
    
    // NOTE:  From the list of supported arguments, these should only
    // be present when redirecting back to the jsb command.
    @Private @SuppressWarnings("unused")
    public void setProjectFile(String jsbFile)
    {
        setJsbMode(true);
    }
    
    @Private @SuppressWarnings("unused")
    public void setDeployDir(String dir)
    {
        setJsbMode(true);
    }
    
    @Private @SuppressWarnings("unused")
    public void setNocompress(boolean nocompress)
    {
        setJsbMode(true);
    }
    private boolean _appOrPkgMode = true;
}
