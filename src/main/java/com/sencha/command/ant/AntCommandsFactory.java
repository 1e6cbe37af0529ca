package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.AbstractCommand;
import com.sencha.cli.Commands;
import com.sencha.cli.Documentation;
import com.sencha.command.BaseSenchaCommands;

import java.net.URL;

/**
 * Exposes a command group named by the last dotted segment of an Ant name. Its help text is the
 * script property "help.<full name>", and its markdown page is named after the command's dotted
 * name with dots turned into dashes.
 */
public class AntCommandsFactory extends AbstractAntFactory {

    private final String _fullName;
    
    public AntCommandsFactory(AntScript script, String fullName) {
        super(script, fullName.substring(fullName.lastIndexOf('.') + 1));
        _fullName = fullName;
    }

    public AbstractCommand create(Commands parent) {
        BaseSenchaCommands cmd = new BaseSenchaCommands() {
            @Override
            public URL getMarkdownUrl() {
                // A command name like a.b looks for a-b.md beside the Ant script.
                String name = getCommandName(true).replaceAll("\\.", "-");
                return AntCommandsFactory.this.getMarkdownUrl(name);
            }
        };
        cmd.attach(parent, getName());
        return cmd;
    }

    public Documentation getDocs() {
        String docMsg = getAntScript().getProperty("help." + _fullName);
        return new Documentation(getName(), docMsg);
    }

    /**
     * true marks this factory as a container of subcommands rather than a runnable leaf.
     */
    public boolean isCommands() {
        return true;
    }

}
