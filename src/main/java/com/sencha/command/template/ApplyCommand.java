/*
 * Applies a named template to an output directory. Name/value pairs from data or -Dname=value
 * switches go into the context. The output directory is created and checked. execute then loads
 * the generator, points it at that directory and runs it.
 */
package com.sencha.command.template;

import com.sencha.cli.Arguments;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Generator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Apply a template to produce its output")
public class ApplyCommand extends TemplateCommands.InstanceCommand
{
    //------------------------------------------------- PUBLIC

    public ApplyCommand(TemplateCommands owner)
    {
        super(owner);
    }

    @Doc("Set a name/value pair (can also use -Dname=value)")
    public void setData(String value)
    {
        // Splits at the first '=', so "title=a=b" stores key "title" with value "a=b", and "=x"
        // stores an empty key. A value with no '=' is rejected.
        int index = value.indexOf('=');
        if (index < 0)
        {
            throw new ExArg("Expected 'name=value' for --data parameter");
        }
        
        Map<String, Object> context = getContext();
        context.put(value.substring(0, index), value.substring(index + 1));
    }

    public String getOutput()
    {
        return (_outDir == null) ? null : _outDir.toString();
    }

    @Required
    @Doc("The output directory")
    public void setOutput(String dir)
    {
        // The path is canonicalized, then created along with any missing parents. The result of
        // mkdirs is not checked; the isDirectory test below catches both a failed creation and a
        // path that is an existing file.
        _outDir = PathUtil.getCanonicalFile(dir);
        _outDir.mkdirs();

        if (!_outDir.isDirectory())
        {
            throw new ExArg("--output parameter must be a directory");
        }
    }

    public void execute(@Configures("name") String name)
    {
        Generator generator = loadTemplate(name);
        _logger.info("Output directory : {}", _outDir);
        generator.setTarget(_outDir);
        
        generator.generate();
    }

    //------------------------------------------------- OVERRIDES

    @Override
    protected boolean processConfigParam(Arguments arguments,
                                         String arg)
    {
        // Arguments of the form -Dname=value are consumed here. "-Dfoo=bar" puts foo=bar, "-Dfoo="
        // puts an empty value, and a name cannot contain '='. Anything else goes to the base
        // handling.
        Matcher match = _setPropRegex.matcher(arg);
        if (match.matches())
        {
            Map<String, Object> context = getContext();
            context.put(match.group(1), match.group(2));
            return true;
        }

        return super.processConfigParam(arguments, arg);
    }

    //------------------------------------------------- PRIVATE

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Regular expression identifying arguments of the form "-Dname=value".
     */
    private static final Pattern _setPropRegex = Pattern.compile("^\\-D([^=]+)\\=(.*)$");

    /**
     * The output directory that the template is to be applied to.
     */
    private File _outDir;
}
