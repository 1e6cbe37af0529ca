/*
 * Loads a JSON file's top-level map into the context from getContext, so its values become
 * template data.
 */
package com.sencha.command.template;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Map;

@Doc("Read a JSON file to supply data for a template")
public class ReadCommand extends TemplateCommands.BaseCommand
{
    //------------------------------------------------- PUBLIC

    public ReadCommand(TemplateCommands owner)
    {
        super(owner);
    }

    public String getName()
    {
        return _name;
    }

    @Doc("The name of the JSON file to load")
    public void setName(String value)
    {
        _name = value;
    }

    public void execute(@Configures("name") String name)
    {
        // The positional name is used when given, otherwise the name setting.
        name = StringUtil.defaultString(name, getName());

        Map<String, Object> context = getContext();

        Map<String, Object> data = JsonUtil.loadJsonMap(new File(name));
        // putAll overwrites any context entry with the same key, so values read later replace
        // earlier ones.
        context.putAll(data);
    }

    //------------------------------------------------- PRIVATE

    private String _name;
}
