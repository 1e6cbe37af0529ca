/*
 * Prints a Markdown description of one template. execute loads its generator and reads the
 * descriptor. It builds a heading, then the title and doc, a general information section, and the
 * parameters grouped by group name with their type, tip, doc, default value and validator
 * descriptions. writeOutput sends the text to the file set by setOutputFile, or echoes it as
 * Markdown to the console when no file was set.
 */
package com.sencha.command.template;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.tools.generator.Descriptor;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Ansi;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;
import com.sencha.validation.Validator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Doc("This command displays all available information about a template")
public class InfoCommand extends TemplateCommands.InstanceCommand
{
    //------------------------------------------------- PUBLIC

    public InfoCommand(TemplateCommands owner)
    {
        super(owner);
    }

    public void setOutputFile(String outputFile)
    {
        _outputFile = outputFile;
    }

    protected void writeOutput(String output)
    {
        if (_outputFile != null)
        {
            FileUtil.writeFile(_outputFile, output);
        }
        else
        {
            Ansi.echoMarkdown(output);
        }
    }

    public void execute(@Configures("name") String name)
    {
        Generator generator = loadTemplate(name);

        Descriptor descriptor = generator.getDescriptor();
        StringBuilder out = new StringBuilder();
        out.append("\n# ");
        
        Descriptor.TemplateType templateType = descriptor.getType();
        // A null type, or one not listed, leaves only the "# " prefix, so the heading reads "#
        // Template name". A MODEL template named "foo" gives "# Model Template foo".
        if (templateType != null)
        {
            switch (templateType)
            {
            case APP:
                out.append("Application");
                break;
            case PACKAGE:
                out.append("Package");
                break;
            case MODEL:
                out.append("Model");
                break;
            case VIEW:
                out.append("View");
                break;
            case CONTROLLER:
                out.append("Controller");
                break;
            default:
                break;
            }
        }
        
        out.append(" Template ").append(name);

        if (!StringUtil.isNullOrEmpty(descriptor.getTitle()))
        {
            out.append("\n").append(descriptor.getTitle());
        }

        if (!StringUtil.isNullOrEmpty(descriptor.getDoc()))
        {
            out.append("\n").append(descriptor.getDoc());
        }

        // The heading is added when StringUtil.notNullOrEmpty returns non-null for creator,
        // version and source. Each line below it is then added only for a non-empty value.
        if (StringUtil.notNullOrEmpty(descriptor.getCreator(),
                                      descriptor.getVersion(),
                                      descriptor.getSrc()) != null)
        {
            out.append("\n\n## General Information");

            if (!StringUtil.isNullOrEmpty(descriptor.getCreator()))
            {
                out.append("\n Creator: ").append(descriptor.getCreator());
            }

            if (!StringUtil.isNullOrEmpty(descriptor.getVersion()))
            {
                out.append("\n Version: ").append(descriptor.getVersion());
            }
        }

        List<Descriptor.Param> params = descriptor.getParams();
        // A null or empty parameter list leaves out the whole Parameters section.
        if ((params != null) && (params.size() > 0))
        {
            Map<String, List<Descriptor.Param>> groupedParams = new HashMap<>();
            for (Descriptor.Param param : descriptor.getParams())
            {
                // Parameters without a group are collected under "(default)". Each group's list
                // keeps the order in which the descriptor returned them.
                String groupName = StringUtil.defaultString(param.getGroup(),
                                                            "(default)");

                List<Descriptor.Param> group = groupedParams.get(groupName);
                if (group == null)
                {
                    group = new LinkedList<Descriptor.Param>();
                    groupedParams.put(groupName, group);
                }

                group.add(param);
            }

            out.append("\n\n## Parameters");

            // Groups come out in HashMap iteration order, which has no relation to the order in
            // which they were first seen.
            for (Map.Entry<String, List<Descriptor.Param>> groupEntry : groupedParams.entrySet())
            {
                out.append("\n Group: ").append(groupEntry.getKey());

                for (Descriptor.Param param : groupEntry.getValue())
                {
                    // Each parameter renders as, for example, "  * `name (string)`: tip". Its doc,
                    // default value and requirement lines follow when present.
                    out.append("\n  * `").append(param.getName()).append(" (").append(param.getType()).append(")`");

                    if (!StringUtil.isNullOrEmpty(param.getTip()))
                    {
                        out.append(": ").append(param.getTip());
                    }

                    if (!StringUtil.isNullOrEmpty(param.getDoc()))
                    {
                        out.append("\n    ").append(param.getDoc());
                    }

                    // Checked against null rather than emptiness, so an empty-string default still
                    // prints a Default value line.
                    if (param.getDefaultValue() != null)
                    {
                        out.append("\n    - Default value: ").append(param.getDefaultValue());
                    }

                    List<Validator> validators = param.getValidatorsList();
                    if ((validators != null) && (validators.size() > 0))
                    {
                        out.append("\n    - Requirements:");

                        for (Validator validator : validators)
                        {
                            out.append("\n      - ").append(validator.getDescription());
                        }
                    }
                }
            }
        }

        out.append("\n");

        writeOutput(out.toString());
    }

    //------------------------------------------------- PRIVATE

    /**
     * if non-null, then the output is to be written to this file.
     */
    private String _outputFile;
}
