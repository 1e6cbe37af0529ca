/*
 * Exposes a single Ant target as a leaf CLI command. The command name is the part of the target
 * name after the last '-'. create attaches a command that passes its positional arguments as
 * properties to a PluginManager, which loads the factory's Ant file and runs the full target name.
 * Help text comes from the target's description, and the help page from a markdown file named
 * after the full target.
 */
package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.AbstractCommand;
import com.sencha.cli.Commands;
import com.sencha.cli.Documentation;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.plugin.PluginManager;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class AntCommandFactory extends AbstractAntFactory {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private final String _target;

    public AntCommandFactory(AntScript script, String targetName) {
        // "app-build" becomes "build"; a name with no '-' stays whole, because lastIndexOf gives
        // -1 and substring starts at 0.
        super(script, targetName.substring(targetName.lastIndexOf('-') + 1));
        _target = targetName;
    }

    public AbstractCommand create(Commands parent) {
        BaseSenchaCommand cmd = new BaseSenchaCommand() {
            
            public void execute(Object... params) {
                Map<String, Object> props = new HashMap<String, Object>();
                // For arguments ("a", "b") the target sees args.length=2, args.0=a and args.1=b.
                props.put("args.length", params.length);
                for (int x = 0; x < params.length; x++) {
                    props.put("args." + x, params[x]);
                }
                File antFile = AntCommandFactory.this.getAntScript().getAntFile();
                AntCommandFactory._logger.debug("Running ant target {} in {}", _target, antFile);
                // Each run builds a fresh PluginManager and reloads the Ant file, instead of using
                // the script this factory already holds.
                PluginManager manager = new PluginManager();
                manager.setConfiguration(getConfiguration());
                manager.load(antFile);
                manager.apply(props);
                manager.execute(_target);
            }
            
            @Override
            public URL getMarkdownUrl() {
                // Uses the full target name, so "app-build" looks for app-build.md beside the
                // script.
                return AntCommandFactory.this.getMarkdownUrl(_target);
            }
        };
        cmd.attach(parent, getName());
        return cmd;
    }

    public Documentation getDocs() {
        String docMsg = getAntScript().getTarget(_target).getDescription();
        return new Documentation(getName(), docMsg);
    }

    public boolean isCommands() {
        return false;
    }
}
