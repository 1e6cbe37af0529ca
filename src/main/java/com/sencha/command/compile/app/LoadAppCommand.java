/*
 * Loads an app's json manifest into the compile context through the AppJsonBuilder provided by the
 * base class. The setters forward the tag name, temp directory and output resource names to that
 * builder or to its page model builder, so they take effect before execute runs. execute fetches
 * the builder with the split-framework setting and calls load with the current compile context.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

//-----------------------------------------------------------------------------
public class LoadAppCommand extends BaseAppCompileCommand
{
    //-----------------------------------------------------------------------------
    public LoadAppCommand(CompileCommands commands)
    {
        super(commands);
    }

    @Doc("Split framework and app code into separate output files.")
    public void setSplitFramework(String splitFramework)
    {
        // Only strings recognised as true or false change the flag; any other value leaves it as
        // it was, which is null if it was never set.
        if(StringUtil.isTrue(splitFramework))
        {
            _splitFramework = true;
        }
        else if(StringUtil.isFalse(splitFramework))
        {
            _splitFramework = false;
        }

    }
    
    //-----------------------------------------------------------------------------
    public @Required @Doc( "sets the tag name used to process bundle resources for this app" )
    void setTagName( String tag )
    {
        // The tag name is required and selects which bundle resources are processed for the app.
        getAppJsonBuilder().setTagName(tag);
    }

    //-----------------------------------------------------------------------------
    public @Doc( "controls the temp directory root location used to extract page resources" )
    void setTempDirectory( String dir )
    {
        // The string is wrapped in a File without canonicalising, so a relative path resolves
        // against the working directory.
        getAppJsonBuilder().setTempDirectory(new File(dir));
    }

    //-----------------------------------------------------------------------------
    public @Doc( "Sets the name of the output sdk resource (if the sdk is not included in the bundle)" )
    void setFrameworkFileName(String name)
    {
        getAppJsonBuilder().getBuilder().setJsFrameworkName(name);
    }

    //-----------------------------------------------------------------------------
    public @Doc( "Sets the name of the output bundle js resource" )
    void setJsBundleFileName(String name)
    {
        getAppJsonBuilder().getBuilder().setJsBundleName(name);
    }

    //-----------------------------------------------------------------------------
    public @Doc( "Sets the name of the output bundle css resource" )
    void setCssBundleFileName(String name)
    {
        getAppJsonBuilder().getBuilder().setCssBundleName(name);
    }

    //-----------------------------------------------------------------------------
    public void execute()
    {
        // _splitFramework is a boxed Boolean and is passed to getAppJsonBuilder as is, so it may
        // be null when the option was never given.
        AppJsonBuilder builder = getAppJsonBuilder(_splitFramework);
        _logger.info("Loading app json manifest...");
        builder.load(getCompileCommands().getContext());
    }
    
    //-----------------------------------------------------------------------------
    private Boolean _splitFramework;
    private static final Logger _logger = SenchaLogManager.getLogger();
}
