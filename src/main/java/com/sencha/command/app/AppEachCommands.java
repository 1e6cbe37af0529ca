package com.sencha.command.app;

import com.sencha.cli.Arguments;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.ant.AntCommand;
import com.sencha.command.environment.BuildDescriptor;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.util.List;

import org.slf4j.Logger;

/**
 * Executes the included commands for each build of the app.
 */
public class AppEachCommands extends BasePluginCommands
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    @Override
    public void dispatch(Arguments arguments)
    {
        // Collect the arguments up to the next chained command ("then" / "and")
        // so they can be re-dispatched for each build
        Arguments args = new Arguments();
        
        // Arguments are consumed only up to the next "then" or "and", which are left in place for
        // the outer chain; with no such word, every remaining argument is captured here.
        while (arguments.peek() != null &&
               !"then".equals(arguments.peek()) &&
               !"and".equals(arguments.peek())) {
            String arg = arguments.pull();
            // A stored value starting with "@" was escaped as "@@"; escape it again so it is not
            // read as a file reference.
            args.push(arg.startsWith("@") ? "@" + arg : arg);
        }
        BuildEnvironment env = getBuildEnvironment();
        List<BuildDescriptor> builds = BuildDescriptor.getBuildDescriptors(env);
        for (BuildDescriptor build : builds) {
            // Each build starts from its own copy of the initial config, so a descriptor that
            // leaves a setting empty gets the app's own value, not the previous descriptor's.
            Configuration config = new Configuration().setNewProperties(env.getInitialConfig());
            if (!StringUtil.isNullOrEmpty(build.getTheme())) {
                config.set("app.theme", build.getTheme());
            }
            if (!StringUtil.isNullOrEmpty(build.getLocale())) {
                config.set("app.locale", build.getLocale());
            }
            if (!StringUtil.isNullOrEmpty(build.getBuildName())) {
                config.set("build.name", build.getBuildName());
            }
            if (!StringUtil.isNullOrEmpty(build.getBuildId())) {
                config.set("build.id", build.getBuildId());
            }
            // To ensure any new configuration passed in is loaded properly
            // first reload the build environment with the modified configuration
            setConfiguration(BuildEnvironment.load(config, env.getDirectory()).getConfig());
            // Logs the build id, which may be null or empty here because it is only applied to the
            // config when non-empty.
            _logger.info("Processing Build Descriptor : {}", build.getBuildId());
            // Each build gets its own copy of the collected arguments, since dispatching consumes
            // them and the next build would otherwise see none.
            super.dispatch(args.copy());
        }
    }
    
    private AppCommands getAppCommands()
    {
        AppCommands commands = new AppCommands();
        // Attaching to this command lets the created app subcommands resolve their parent and
        // build environment through it.
        commands.attach(this, null);
        return commands;
    }
    
    public AppCommands.BuildCommand createBuild()
    {
        return getAppCommands().createBuild();
    }
    
    public AppCommands.RefreshCommand createRefresh()
    {
        return getAppCommands().createRefresh();
    }
    
    public AntCommand createAnt()
    {
        AntCommand ant = new AntCommand();
        // Inheriting configs lets the ant run see the per-build properties set in dispatch.
        ant.setInheritConfigs(true);
        return ant;
    }
}
