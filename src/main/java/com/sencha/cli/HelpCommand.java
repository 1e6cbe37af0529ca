/*
 * Builds markdown help for a command path given relative to the category this command is attached
 * to, then prints or saves it. The path is resolved through findCommand on each category, and the
 * result gets a title, its bundled markdown body, an options list, and then either a syntax line
 * or lists of sub-categories and commands. In reference mode a category is expanded recursively
 * into one document with every heading pushed down a level. Otherwise the instances created while
 * resolving the path are destroyed afterwards, stopping at the attached parent.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.InheritDocs;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.cli.annotations.Syntax;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Ansi;
import com.sencha.util.BeanInfoCache;
import com.sencha.util.FileUtil;
import com.sencha.util.MethodInvoker;
import com.sencha.util.Nameable;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

@Doc("Displays help for commands")
public class HelpCommand extends Command {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Heading for the ungrouped entries, used only when group headings are shown.
     */
    private static final String _defaultGroupName    = "Misc";
    /**
     * Takes the option name followed by its shortest prefix.
     */
    private static final String _optionItemFormat    = "  * `--%s`, `-%s`";
    private static final String _optionValueItemFormat    = "    * %s : %s";

    private static final String _categoryItemFormat  = "  * `%s`";
    private static final String _commandItemFormat   = "  * `%s`";

    private boolean _markdown;
    private boolean _private;
    private boolean _reference;

    private String _outputFile;

    public HelpCommand () {}

    public boolean getMarkdown () {
        return _markdown;
    }

    @Private
    @Doc("Display help in raw markdown")
    public void setMarkdown (boolean markdown) {
        this._markdown = markdown;
    }

    public boolean getReference() {
        return _reference;
    }

    @Private
    @Doc("Generate reference document for all command(s)")
    public void setReference(boolean reference) {
        _reference = reference;
    }

    public boolean getPrivate () {
        return _private;
    }

    @Private
    @Doc("Display help for internal, experimental and private commands and switches")
    public void setPrivate (boolean _private) {
        this._private = _private;
    }

    @Private
    @Doc("Write help to specified file instead of stdout")
    public void setOutputfile(String outputfile) {
        this._outputFile = outputfile;
    }

    /**
     * Reference output always stays raw markdown; other output is converted to ANSI unless the
     * markdown switch is set.
     */
    protected void writeOutput (String output) {
        if (_reference) {
            if (_outputFile == null) {
                System.out.println(output);
            } else {
                FileUtil.writeFile(_outputFile, output);
            }
        } else {
            if (!_markdown) {
                output = Ansi.fromMarkdown(output);
            }
            if (_outputFile == null) {
                Ansi.echo(output);
            } else {
                FileUtil.writeFile(_outputFile, output);
            }
        }
    }

    public void execute (
            @Doc("The command path for which to display help (e.g., \"generate app\")")
            @Alias("command")
            String... commands) {

        StringBuilder markdown = new StringBuilder();

        // The category this help command was attached to; the clean-up loop below stops here.
        Commands root = getParent();
        AbstractCommand cmd = getCommand(commands);

        // For a category, every visible child is rendered, then titled with the category's dotted
        // name written with spaces, and all body headings are pushed one level deeper.
        if (_reference) {
            if (cmd instanceof Commands) {
                generateSubMarkdown(markdown, (Commands)cmd, true);
                StringBuilder out = new StringBuilder();
                out.append("# ")
                    .append(cmd.getCommandName(true).replace('.', ' '))
                    .append("\n\n");
                out.append(nestMarkdown(markdown.toString(), 1));
                markdown = out;
            } else {
                generateMarkdown(markdown, cmd, true);
            }
        } else {
            generateMarkdown(markdown, cmd, false);

            // if we discovered the command, we need to clean up the stack: we've attached a bunch
            // of instances up to the root so destroy them all...
            // NOTE: let the root command clean itself up (on exit)

            AbstractCommand parent;
            // Each command created by findCommand has been attached to its parent, so walking up
            // destroys that whole chain; with an empty path cmd is already root and nothing is
            // destroyed.
            while (cmd != root) {
                parent = cmd.getParent();
                cmd.destroy();
                cmd = parent;
            }
        }

        writeOutput(markdown.toString());
    }

    private AbstractCommand getCommand (String... commands) {
        AbstractCommand target = getParent();
        String args = null;

        // args collects the path walked so far, e.g. "generate app", for use in error messages.
        for (String name : commands) {
            // A leaf command cannot have sub-commands, so any further name after it is rejected.
            if (!(target instanceof Commands)) {
                throw new ExArg("Command \"{0}\" has no sub-category \"{1}\"", args, name).raise();
            }

            Commands targetCommands = (Commands)target;
            if (args == null) {
                args = name;
            } else {
                args += ' '+name;
            }

            // Checked first so an unknown name is reported with the full path rather than by
            // findCommand's own error.
            if (!targetCommands.hasCommand(name)) { // no delegation
                throw new ExArg("No such command \"{0}\"", args).raise();
            }

            target = targetCommands.findCommand(name);
        }

        return target;
    }

    private void generateMarkdown(StringBuilder help, AbstractCommand target, boolean recurse) {
        boolean first = true;

        target.getClass();

        // A dotted command name such as a.b is shown as "a b".
        String command = target.getCommandName(true).replace('.', ' ');

        // The top-level category gets no title heading.
        if (target.getParent() != null) {
            help.append("# ").append(command).append("\n\n");
        }

        URL markdownUrl = target.getMarkdownUrl();
        try {
            // A missing body is skipped silently unless the private switch is on, in which case a
            // MISSING marker with the path is printed.
            String body = StreamUtil.readAll(markdownUrl);
            body = nestMarkdown(body, 1);
            help.append(body);
        } catch (ExNotFound e) {
            if (getPrivate()) {
                help.append("MISSING: ").append(markdownUrl.getPath());
            }
        }

        help.append('\n');

        List<Documentation> options = new ArrayList<Documentation>();
        List<Documentation> categories = new ArrayList<Documentation>();
        List<Documentation> commands = new ArrayList<Documentation>();
        List<AbstractCommand.Property> props = target.getProperties().getProperties();
        for (AbstractCommand.Property prop : props) {
            // Without @InheritDocs properties from superclasses are listed; @InheritDocs(false)
            // keeps only those declared by the target's own class, and the private switch lists
            // every property.
            InheritDocs inheritAnnotation = target.getClass().getAnnotation(InheritDocs.class);
            boolean inheritDocs = true;
            if(inheritAnnotation != null) {
                inheritDocs = inheritAnnotation.value();
            }
            boolean isOwnProperty = target.getClass().equals(prop.classRef);
            if (_private || (prop.docs.isPublic() && (inheritDocs || isOwnProperty))) {
                options.add(prop.docs);
            }
        }

        // Recorded so hasOptions can tell whether appendHelp wrote anything, since it writes
        // nothing for an empty list.
        int before = help.length();
        appendHelp("Options", options, _optionItemFormat, props, help);

        if (target instanceof Command) {
            try {
                final StringBuilder documentedParams = new StringBuilder();
                Command cmd = (Command)target;
                MethodInvoker<Object, Command> executor = cmd.getExecuteInvoker();
                BeanInfoCache.Entry entry = BeanInfoCache.getInstance().getEntry(target.getClass());
                final boolean hasOptions = (help.length() > before);
                // Continuation break for the syntax line, padded by 5 plus the command length plus
                // 10 more when "[options] " is printed; e.g. a three-character command with
                // options gives 18.
                final String wrap = " \\\n" +
                        StringUtil.repeat(5+command.length() + (hasOptions ? 10 : 0));

                help.append('\n').append("## Syntax\n").append('\n')
                    .append("    ").append(command).append(' ');

                if (hasOptions) {
                    help.append("[options] ");
                }

                // A @Syntax annotation on execute replaces both the generated parameter list and
                // the Where section.
                Syntax syntax = executor.getMethod().getAnnotation(Syntax.class);

                if (syntax != null) {
                    help.append(syntax.value());
                } else {
                    executor.each(new MethodInvoker.EachParameter() {
                        boolean firstRequired = true;

                        @Override
                        public void onParameter(int index, Class type, Annotation[] meta,
                                                boolean last) {
                            String arg = null;
                            boolean required = true;
                            String defVal = "";

                            // Parameters bound by @Configures take their name from it and are
                            // optional unless the bound bean property has @Required; other
                            // parameters take @Alias for a name and become optional through
                            // @Default.
                            Configures cfg = ReflectionUtil.getAnnotation(meta, Configures.class);
                            if (cfg == null) {
                                Alias alias = ReflectionUtil.getAnnotation(meta, Alias.class);
                                if (alias != null) {
                                    arg = alias.value();
                                }
                                Default def = ReflectionUtil.getAnnotation(meta, Default.class);
                                if (def != null) {
                                    defVal = "=\"" + def.value() + '"';
                                    required = false;
                                }
                            } else {
                                arg = cfg.value();
                                BeanInfoCache.Property prop = entry.getProperty(arg);
                                Required req = prop.getMeta(Required.class);
                                if (req == null) {
                                    required = false;
                                }
                            }

                            if (arg == null) {
                                // Without any name annotation the parameter is shown by its type,
                                // e.g. String.
                                arg = type.getSimpleName();
                            }

                            String argName = arg;

                            // E.g. @Alias("name") with @Default("x") prints [name="x"], and an
                            // optional @Configures parameter prints [name].
                            if (!required) {
                                if (defVal != null) {
                                    arg = arg + defVal;
                                }
                                arg = '[' + arg + ']';
                            }

                            // The first parameter stays on the syntax line and each later one
                            // starts on a continuation line.
                            if (firstRequired) {
                                firstRequired = false;
                            } else {
                                help.append(wrap);
                            }

                            help.append(arg);
                            // Only the final parameter of a varargs execute method gets the "..."
                            // suffix.
                            if (last && executor.getMethod().isVarArgs()) {
                                help.append("...");
                            }

                            // Documented parameters go into a separate Where list keyed by the
                            // bare name without brackets or default.
                            Doc doc = ReflectionUtil
                                    .getAnnotation(meta, Doc.class);
                            if (doc != null) {
                                documentedParams.append("  * ");
                                if (argName != null) {
                                    documentedParams.append('`').append(argName).append("` - ");
                                }
                                documentedParams.append(doc.value()).append('\n');
                            }

                        }
                    });

                    if (documentedParams.length() > 0) {
                        help.append("\n\n## Where:\n\n")
                                .append(documentedParams);
                    }
                }

                help.append('\n');

            } catch (ExState x) {
                // The failure is logged and the help built so far is still written.
                _logger.error("FAILED: {}", x.getMessage());
            }
        } else {
           // Any target that is not a Command is handled as a category.
           Commands targetCommands = (Commands)target;
           List<CommandFactory> all = new ArrayList<CommandFactory>();
           for (CommandFactory cmd : getCommands(targetCommands)) {
                // Every factory, hidden ones included, is collected so shortest prefixes are
                // computed against all sibling names.
                all.add(cmd);
                Documentation doc = cmd.getDocs();
                if (_private || doc.isPublic()) {
                    // Factories whose method returns a Commands type are listed as categories, all
                    // others as commands.
                    if (cmd.isCommands()) {
                        categories.add(doc);
                    } else {
                        commands.add(doc);
                    }
                }
            }

            appendHelp("Categories", categories, _categoryItemFormat, all, help);
            appendHelp("Commands", commands, _commandItemFormat, all, help);

            if (recurse) {
                generateSubMarkdown(help, targetCommands, recurse);
            }
        }
    }

    /**
     * Groups entries by DocGroup; headings appear only when there are several groups or the single
     * group is named, and the ungrouped entries come last under the Misc heading.
     */
    private <T extends Nameable> void appendHelp (
            String groupTitle,
            List<Documentation> docs,
            String itemFormat,
            List<T> all,
            StringBuilder help) {

        if (docs.isEmpty()) {
            return;
        }

        help.append("\n## ").append(groupTitle).append("\n");

        List<DocumentationGroup> groups = DocumentationGroup.collectList(docs, all);
        boolean hasHeadings = ((groups.size() > 1) || groups.get(0).isNamed());

        String header = "    Supported Values:";

        for (DocumentationGroup group : groups) {
            if (hasHeadings) {
                String descr = group.getDescription();
                String name = StringUtil.defaultString(group.getName(),_defaultGroupName);
                help.append("\n### ").append(name);
                if (descr != null) {
                    help.append("\n").append(descr);
                }
                help.append("\n\n");
            }

            for (Documentation doc : group.getMembers()) {
                // Category and command formats contain one placeholder and so show only the name.
                help.append(StringUtil.formatString(itemFormat, doc.getName(), doc.getShortestPrefix()));
                if (!StringUtil.isNullOrEmpty(doc.getDocs())) {
                    help.append(" - ").append(doc.getDocs());
                }
                // Undocumented values are listed only with the private switch and then get empty
                // text.
                if(doc.getValues().length > 0) {
                    help.append("\n"+header).append("\n");
                    for(Documentation val : doc.getValues()) {
                        String name = val.getName();
                        String valDoc = val.getDocs();
                        if(!StringUtil.isNullOrEmpty(valDoc) || _private) {
                            valDoc = StringUtil.formatString(_optionValueItemFormat, name, valDoc == null ? "" : valDoc);
                            help.append(valDoc).append("\n");
                        }
                    }
                }
                help.append('\n');
            }
        }
    }

    private void generateSubMarkdown (StringBuilder help, Commands target, boolean recurse) {

        // Each visible child is created attached to target, rendered, then destroyed before the
        // next one.
        for (CommandFactory cmd : getCommands(target)) {
            Documentation doc = cmd.getDocs();
            if (doc != null && (_private || doc.isPublic())) {
                AbstractCommand command = cmd.create(target);
                help.append('\n');
                generateMarkdown(help, command, recurse);
                command.destroy();
            }
        }
    }

    /**
     * Prefixes every line that begins with '#' with increase extra '#' characters; e.g. with
     * increase 1 "# A\ntext" becomes "## A\ntext". An empty body yields an empty string.
     */
    private static String nestMarkdown (String body, int increase) {
        int pos, len;
        StringBuilder out = new StringBuilder();
        String nesting = "#";

        len = body.length();

        for (pos = 1; pos < increase; ++pos) {
            nesting += '#';
        }

        // "increase" is reused below as the end-of-line position
        for (pos = 0; pos < len; pos = increase) {
            // From pos 0 in "# A\ntext" the newline is at 3, so "# A\n" is copied and scanning
            // resumes at 4; with no further newline the rest runs to the end of the body.
            increase = body.indexOf('\n', pos);
            if (body.charAt(pos) == '#') {
                out.append(nesting);
            }
            if (increase < 0) {
                increase = len;
            } else {
                ++increase;
            }
            out.append(body, pos, increase);
        }

        return out.toString();
    }

    private List<CommandFactory> getCommands (Commands parent) {
        // The category's own list is copied so sorting it here leaves the registration order
        // untouched.
        List<CommandFactory> list = new ArrayList<CommandFactory>();
        list.addAll(parent.commands());
        Collections.sort(list);
        return list;
    }
}
