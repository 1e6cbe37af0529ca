/*
 * Builds a command line from options and subcommands declared on the task and hands it to
 * dispatchCommand(). A root SubCommand with no name holds options added directly. Each ParseHelper
 * registers itself with the task when constructed and, during doExecute(), appends its own named
 * subcommand to the root. getArgs() flattens the tree in order and puts "and" after each named
 * subcommand when another part follows it.
 */
package com.sencha.ant;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDispatchTask
    extends BaseAntTask
{
    ///////////////////////////////////////////////////////////////////////////
    // classes

    private abstract class Commandlet
    {
        public abstract String[] getArgs();
    }

    public class Option
        extends Commandlet
    {
        public String name;
        public String value;

        public String[] getArgs()
        {
            // A bare name gets "--", so "sdk" becomes "--sdk". The field itself is changed, so
            // later calls give the same result.
            if (!name.startsWith("-"))
            {
                name = StringUtil.formatString("--%s", name);
            }

            // The value is expanded at getArgs() time. For example, value "${x}" with x="/p" gives
            // "--sdk=/p".
            String val = getProject().replaceProperties(value);

            return new String[] { StringUtil.formatString("%s=%s", name, val) };
        }
    }

    public class SubCommand
        extends Commandlet
    {
        public String name;

        public List<Commandlet> parts = new ArrayList<Commandlet>();

        public String[] getArgs()
        {
            List<String> tmp = new ArrayList<String>();

            // The root command has no name, so it adds no word of its own.
            if (!StringUtil.isNullOrEmpty(name))
            {
                tmp.add(name);
            }

            boolean needsAnd = false;

            for (Commandlet c : parts)
            {
                if (needsAnd)
                {
                    tmp.add("and");
                    needsAnd = false;
                }

                Collections.addAll(tmp, c.getArgs());

                // For root parts [Option a=1, SubCommand build[Option b=2], SubCommand refresh],
                // the result is ["--a=1","build","--b=2","and","refresh"], with no trailing "and".
                if ((c instanceof SubCommand) &&
                    !StringUtil.isNullOrEmpty(((SubCommand) c).name))
                {
                    needsAnd = true;
                }
            }

            return tmp.toArray(new String[tmp.size()]);
        }
    }

    private SubCommand cmd = new SubCommand();

    protected void addOption(String name, String value)
    {
        Option o = new Option();
        o.name = name;
        o.value = value;
        cmd.parts.add(o);
    }

    protected void addSubCommand(SubCommand cmd)
    {
        this.cmd.parts.add(cmd);
    }

    protected void addCommandlet(Commandlet cmdlet)
    {
        cmd.parts.add(cmdlet);
    }

    protected abstract class ParseHelper
    {
        private BaseDispatchTask _task;

        protected ParseHelper(BaseDispatchTask task, String name)
        {
            _task = task;

            // The helper's name becomes the name of its subcommand.
            command.name = name;

            task.addHelper(this);
        }

        public void parse()
        {
            // Each call appends the helper's subcommand to the root again.
            _task.addCommandlet(command);
        }

        protected void addOption(String name, String value)
        {
            Option o = new Option();
            o.name = name;
            o.value = value;

            // Options go into the helper's own subcommand, after its name.
            command.parts.add(o);
        }

        private SubCommand command = new SubCommand();
    }

    private List<ParseHelper> _helpers = new ArrayList<ParseHelper>();

    public void addHelper(ParseHelper helper)
    {
        _helpers.add(helper);
    }

    @Override
    public void doExecute()
    {
        // Helper subcommands are appended only now, so they come after any options added directly
        // to the root.
        for (ParseHelper h : _helpers)
        {
            h.parse();
        }

        dispatchCommand(cmd.getArgs());
    }

    protected abstract void dispatchCommand(String[] args);
}
