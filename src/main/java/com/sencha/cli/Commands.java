package com.sencha.cli;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.NamedObject;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Base class for command categories (i.e. commands that have sub-commands).
 */
public abstract class Commands extends AbstractCommand {

    /**
     * Goes through commands() so the reflective gathering runs before explicit additions, which
     * then follow the method-derived commands.
     */
    public <T extends AbstractCommand> void addCommand (String commandName, Class<T> commandClass) {
        commands().add(new CommandFactoryWrapper(commandName, commandClass));
    }

    public void addCommands (CommandFactory... commandFactories) {
        commands().addAll(Arrays.asList(commandFactories));
    }

    public List<CommandFactory> commands() {
        // Lazily populates the list on first access: reflective create* methods first, then
        // anything the root contributes. The flag is set before gathering so re-entrant calls from
        // extendCommands see the partial list instead of recursing.
        if (!_populated) {
            _populated = true;
            gatherMethods();
            extendCommands();
        }

        return _commands;
    }

    @Override
    public void dispatch (Arguments args) {
        // Only the top-level category (no parent) is the singleton; this is passed to
        // pullConjunction to decide how conjunctions are consumed.
        boolean singleton = (getParent() == null);
        boolean first = true;
        do {
            //
            // Any configuration options in the args must be processed before the next command
            // as they may configure or affect command specific behaviors.
            //
            // The "first" boolean is here to handle the case where we have conjunctions and we
            // need to look for the next command (but we handle the conjunction at the bottom of
            // the loop so can't use the "atConjunction" method).
            //
            configure(args);

            String name = args.pull();
            if (name == null) {
                // Help is shown only when the very first pull finds nothing; an empty pull after a
                // conjunction just ends the loop.
                if (first) {
                    //
                    // There are no commands at all so emit help for this category.
                    //
                    HelpCommand help = new HelpCommand();
                    help.attach(this, "help");
                    help.dispatch(args);
                }
            } else {
                AbstractCommand cmd = findCommand(name);
                // destroy runs even when dispatch throws, so each created command is torn down
                // once per dispatch.
                try {
                    cmd.dispatch(args);
                } finally {
                    cmd.destroy();
                }
            }

            first = false;
        } while (args.pullConjunction(singleton)); // if we have "and" keep parsing

        // Remaining non-conjunction text after the loop is an error; "A -- B" leaves a conjunction
        // and is accepted so an outer level can consume it.
        if (!args.atEnd() && !args.atConjunction()) {
            // A--B will leave us "atConjunction" and so handle args normally (always
            // OK to have something to conjoin).
            //
            // Here, a plain A will leave us with remaining text, so we need to reject
            // A B unless singleton is false, in which case we might be consuming
            // the remainder of the command line further up (at the top).
            //
            new ExArg("Unexpected argument: \"{0}\"", args.peek()).raise();
        }
    }

    public AbstractCommand findCommand (String name) {
        // Lookup passes true for its third argument; an unknown name raises ExArg, so the return
        // is never null for callers.
        CommandFactory cmd = NamedObject.lookup(commands(), name, true);
        if (cmd == null) {
            new ExArg("Unknown command: \"{0}\"", name).raise();
        }

        return cmd.create(this);
    }

    /**
     * Same lookup as findCommand but reports absence instead of raising, and creates nothing.
     */
    public boolean hasCommand(String name) {
        CommandFactory cmd = NamedObject.lookup(commands(), name, true);

        return cmd != null;
    }

    protected Commands() {}

    /*
     * Lets the root commands contribute additional sub-commands to this category.
     */
    protected void extendCommands () {
        // Extension is delegated to the root so one place can add sub-commands to any category;
        // the base hook does nothing.
        Commands root = getRootCommands();
        root.extendCommands(this);
    }

    protected void extendCommands (Commands commands) {}

    /**
     * Only methods declared on the concrete class are scanned, not inherited ones, and only those
     * returning an AbstractCommand subtype.
     */
    private void gatherMethods () {
        for (Method m : getClass().getDeclaredMethods()) {
            Class<?> ret = m.getReturnType();
            if (AbstractCommand.class.isAssignableFrom(ret)) {
                String name;
                Alias alias = m.getAnnotation(Alias.class);
                // An @Alias overrides the derived name; without it the method must match createXxx
                // or it is skipped.
                if (alias != null) {
                    name = alias.value();
                } else {
                    Matcher matcher = _methodRegex.matcher(m.getName());
                    if (!matcher.matches()) {
                        continue;
                    }

                    name = matcher.group(1);
                    // The captured part is dashified, so for example createBuildApp yields a name
                    // from "BuildApp" via StringUtil.dashify.
                    name = StringUtil.dashify(name);
                }

                _commands.add(new Cmd(this, name, m));
            }
        }
    }

    /**
     * Factory backed by a parameterless create method on the owning category; each create call
     * invokes it afresh and attaches the result.
     */
    private static class Cmd extends NamedObject implements CommandFactory {

        private final Documentation _docs;
        private final Method _method;
        private final Commands _owner;

        public Cmd (Commands owner, String name, Method method) {
            super(name);
            _docs = new Documentation(this, method, method.getReturnType());
            _method = method;
            _owner = owner;
        }

        @Override
        public AbstractCommand create (Commands parent) {
            try {
                AbstractCommand ret = (AbstractCommand) _method.invoke(_owner);
                ret.attach(parent, getName());
                return ret;
            } catch (InvocationTargetException wrapper) {
                try {
                    //
                    // Rethrow the cause so it can be mapped to a more specific exception
                    // by the catch clauses below.
                    //
                    throw wrapper.getCause();

                } catch (IllegalAccessException e) {
                    //
                    // This exception would indicate something wrong with the implementation
                    // of a create() method. We want to treat this as an exception derived
                    // from BasicException rather than an escaped IllegalAccessException.
                    //
                    _logger.debug("{}", e.getClass().getName());
                    // raise is chained on the result of raise, so the thrown object is whatever
                    // the second raise returns.
                    throw new ExDenied(e).raise().raise();

                } catch (IllegalArgumentException e) {
                    //
                    // All create() methods are parameter-less, so the only way we can get an
                    // IllegalArgumentException is by pathological behavior on the part of the
                    // commands' implementation.
                    //
                    _logger.debug("{}", e.getClass().getName());
                    throw new ExArg(e).raise().raise();
                } catch (Throwable t) {
                    //
                    // Could be anything like BasicException:
                    //
                    _logger.debug("{}", t.getClass().getName());
                    // Any other cause, including checked ones, is wrapped in BasicException so
                    // callers see one exception family.
                    throw new BasicException(t).raise();
                }
            } catch (IllegalAccessException e) {
                _logger.debug("{}", e.getClass().getName());
                throw new ExDenied(e).raise().raise();
            }
        }

        @Override
        public Documentation getDocs () {
            return _docs;
        }

        @Override
        public boolean isCommands () {
            // A factory counts as a category when its method's return type is a Commands subtype;
            // help uses this to split categories from commands.
            Class<?> type = _method.getReturnType();
            return Commands.class.isAssignableFrom(type);
        }
    }

    private final static Logger _logger = SenchaLogManager.getLogger();
    private final List<CommandFactory> _commands = new ArrayList<CommandFactory>();
    private static final Pattern _methodRegex = Pattern.compile("^create([A-Z][a-zA-Z0-9]*)$");
    private boolean _populated;
}
