/*
 * Groups the schema subcommands: the factory methods give the command line an init command and an
 * export command, and both hand off to a plugin target through doExecute. Export takes its format,
 * output, database type and namespace from switches or configuration. It fills a missing output
 * from the "schema.<format>.out" key, requires a database type for SQL, and passes everything on
 * as "args.*" parameters. Init picks a default namespace for apps and passes it the same way.
 */
package com.sencha.command.schema;

import com.sencha.cli.Arguments;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.util.Map;

import org.slf4j.Logger;

@Private
@Doc("Commands for managing Schema definitions")
public class SchemaCommands extends BasePluginCommands
{
    //------------------------------------------------- CUSTOM OVERRIDES

    public InitCommand createInit()
    {
        // Returns a new command on each call, so option values from one invocation never carry
        // into another.
        return new InitCommand();
    }

    public ExportCommand createExport()
    {
        return new ExportCommand();
    }

    //------------------------------------------------- SUB COMMANDS

    @Doc("Exports a Schema in a specified format like SQL or JavaScript")
    public class ExportCommand extends BasePluginCommands.BasePluginCommand
    {
        //------------------------------------------------- PUBLIC

        @ConfigKey("workspace.db.type")
        @Doc("The database type used for SQL export, e.g., \"oracle\" or \"mssql\"")
        public void setDbtype(String type)
        {
            _dbType = type;
        }

        public String getFormat()
        {
            return _format;
        }

        @Required
        @Doc("The data format to produce from the Schema, e.g., \"sql\" or \"js\"")
        public void setFormat(String type)
        {
            _format = type;
        }

        @ConfigKey("schema.namespace")
        @Doc("The namespace to use for JavaScript export")
        public void setNamespace(String ns)
        {
            _namespace = ns;
        }

        public String getOutput()
        {
            return _output;
        }

        @Required
        @Doc("The output file or folder, depending on the export format")
        public void setOutput(String out)
        {
            // Stored in the form PathUtil.getAbsolutePath returns, so an explicit output and one
            // filled in from configuration end up in the same absolute form.
            _output = PathUtil.getAbsolutePath(out);
        }

        @Doc("Set the export format to \"sql\" (short for -format=sql)")
        @DocGroup("Export Format")
        @DocGroupDescription("Shortcuts to specify the export format")
        public void setSql(boolean value)
        {
            // The boolean is ignored, so any use of the switch sets the format. Since setSql and
            // setJs both go through setFormat, whichever is applied last wins.
            setFormat(FORMAT_SQL);
        }

        public boolean isSql()
        {
            return FORMAT_SQL.equals(_format);
        }

        @Doc("Set the export format to Ext JS/Sencha Touch (short for -format=js)")
        @DocGroup("Export Format")
        public void setJs(boolean value)
        {
            setFormat(FORMAT_JS);
        }

        public boolean isJs()
        {
            return FORMAT_JS.equals(_format);
        }

        //------------------------------------------------- OVERRIDES

        @Override
        public void configure(Arguments args)
        {
            super.configure(args);

            // The configured default only fills a gap: an explicit output is kept, and with no
            // format there is no key to look up. For example, format "sql" reads "schema.sql.out".
            // If that key is absent, the output stays null.
            if (_output == null && _format != null) {
                Configuration config = getConfiguration();
                String key = "schema." + _format + ".out";
                if (config.has(key)) {
                    setOutput(config.get(key, String.class));
                }
            }
        }

        public void execute(@Configures("output") @Alias("output") String output )
        {
            // The output argument is bound to the output setting by its annotations. The body
            // ignores the parameter and only runs the "schema-export" target.
            doExecute("schema-export");
        }

        @Override
        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();

            // Namespace is added only when set. The dbtype, format and out entries are always put,
            // so they may map to null.
            if (_namespace != null) {
                params.put("args.namespace", _namespace);
            }
            params.put( "args.dbtype", _dbType );
            params.put("args.format", _format);
            params.put("args.out", _output);
            return params;
        }

        @Override
        public void validateCurrentConfig()
        {
            super.validateCurrentConfig();

            // Only SQL needs a database type. Format "sql" with a null or empty dbtype raises an
            // argument error, while "js" passes without one.
            if (isSql() && StringUtil.isNullOrEmpty(_dbType)) {
                new ExArg("Must specify -dbtype when exporting SQL").raise();
            }
        }

        //------------------------------------------------- PRIVATE

        private static final String FORMAT_JS = "js";
        private static final String FORMAT_SQL = "sql";

        private String _dbType;

        private String _format;

        private String _namespace;

        private String _output;
    }

    @Doc("Initializes a Schema in the current app or package")
    public class InitCommand extends BasePluginCommands.BasePluginCommand
    {
        //------------------------------------------------- PUBLIC

        public String getNamespace()
        {
            return _namespace;
        }

        @Doc("The JavaScript namespace for the Schema")
        public void setNamespace(String ns)
        {
            _namespace = ns;
        }

        public void execute()
        {
            AppOrPackageEnvironment env = mustGetAppOrPackageEnvironment();

            // Only apps get a default: an app named "MyApp" yields "MyApp.model". In a package
            // environment the namespace stays null unless given, and getParameters then leaves it
            // out.
            if (_namespace == null && env instanceof AppEnvironment) {
                setNamespace(env.getModel().getName() + ".model");
            }

            doExecute("schema-init");
        }

        @Override
        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();
            if (_namespace != null) {
                params.put("args.namespace", _namespace);
            }

            return params;
        }

        //------------------------------------------------- PRIVATE

        private String _namespace;
    }

    //------------------------------------------------- PRIVATE

    private static final Logger _logger = SenchaLogManager.getLogger();
}
