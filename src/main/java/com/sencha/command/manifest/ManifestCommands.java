/*
 * Provides a create subcommand that writes class metadata for the given directories by handing the
 * work to the compiler's metadata command. It attaches a temporary CompileCommands instance under
 * this command as "compile", sets its classpath to the collected paths, runs a MetadataCommand in
 * manifest mode into the output file, and then destroys the compiler.
 */
package com.sencha.command.manifest;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.MetadataCommand;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Doc("Extract class metadata")
public class ManifestCommands extends Commands
{
    @Doc("Generate a list of metadata for all classes found in the given directories")
    public class CreateCommand extends Command
    {

         private List<String> _paths = new ArrayList<String>();
        private String _outputFile;

        @Required
        @Doc("The directory path(s) that contains all classes")
        public void setPath(String path)
        {
            // Paths accumulate, because each call appends its comma-separated entries: "a,b"
            // followed by "c" yields a, b and c.
            Collections.addAll(_paths, path.split(","));
        }

        @Required
        @Doc("The file path to write the results to in JSON format.")
        public void setOutputPath(String output)
        {
            _outputFile = output;
        }

        public String getOutputPath()
        {
            return _outputFile;
        }

        public void execute(@Configures("output-path") String outpath)
        {
            // A non-empty positional output path replaces any value that was set through
            // setOutputPath.
            if (!StringUtil.isNullOrEmpty(outpath))
            {
                setOutputPath(outpath);
            }

            CompileCommands compiler = new CompileCommands();
            compiler.attach(ManifestCommands.this, "compile");
            try
            {
                compiler.setClasspath(StringUtil.join(_paths, ","));
                MetadataCommand meta = compiler.createMetadata();

                meta.setManifest(true);
                meta.setOutputFile(_outputFile);

                meta.execute();
            }
            finally
            {
                // This runs in finally, so the temporary compiler is destroyed even when metadata
                // generation fails.
                compiler.destroy();
            }
        }
    }

    public CreateCommand createCreate()
    {
        return new CreateCommand();
    }
}
