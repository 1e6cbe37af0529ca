/*
 * Groups diagnostic subcommands, each built by a `createX` factory method and then run through
 * `execute`. They report resource locations, write option values to a file, check the Cmd version,
 * list configuration properties, throw on purpose, and zip environment files for support. The
 * inner classes are non-static, so they share the outer instance's logger through
 * `DiagCommand.this`. `ExportCommand` reuses `ShowPropsCommand`, redirecting its property listing
 * into a staging folder before zipping that folder.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

@Doc("Perform diagnostic operations on Sencha Cmd")
public class DiagCommand extends Commands {
    
    private final Logger _logger = SenchaLogManager.getLogger();
    
    public class JarCommand extends Command {
        
        public void execute() {
            // Echoes where the locator resolves a fixed resource name relative to the `Sencha`
            // class, followed by the base directory it reports.
            ConsoleUtil.echo("foo.bar: " + Locator.getResourceUrl(Sencha.class, "foo.bar"));
            ConsoleUtil.echo("baseDir: " + Locator.getBaseDir());
        }
    }

    
    public class CommandTestCommand extends Command {
        private String _option1;
        private String _option2;
        private String _filename;
        
        public void setOption1(String val) {
            _option1 = val;
        }
        public void setOption2(String val) {
            _option2 = val;
        }
        public void setFilename(String val) {
            _filename = val;
        }
    
        public void execute() {
            
            // Path characters are normalized before logging and writing. The file receives a
            // single line in the form "option1 : X, option2 : Y".
            _filename = PathUtil.normalizePathCharacters(_filename);
            DiagCommand.this._logger.info("Writing file {}",StringUtil.escapeForLogging(_filename));
            FileUtil.writeFile(_filename, StringUtil.formatString("option1 : %s, option2 : %s", _option1, _option2));
        }
    }
    
    public class VersionTestCommand extends BaseSenchaCommand {
        
        private boolean _assert;
        
        public void setAssert(boolean enable) {
            _assert = enable;
        }
        
        public void execute() {
            BuildEnvironment be = getBuildEnvironment();
            
            try {
                // An incompatibility is always logged, but the exception is rethrown only when
                // assert was set; otherwise the command completes normally.
                be.assertCompatibleCmdVersion();
            }
            catch (IncompatibleException ex) {
                DiagCommand.this._logger.error("version is incompatible");
                
                File path = ex.getMatchPath();
                if (path != null) {
                   DiagCommand.this._logger.error("best match available at {}", path);
                }
                else {
                    // With no match path, the parent of the base directory is reported as the
                    // place that was searched.
                    String basedir = new File(Locator.getBaseDir()).getParentFile().getAbsolutePath();
                    DiagCommand.this._logger.error("no suitable match found at {}", basedir);
                }
                
                // if assert is true, throw
                if (_assert) {
                    throw ex;
                }
            }
        }
    }
    
    @Doc("Show configuration and environment properties")
    public class ShowPropsCommand extends BaseSenchaCommand {
        
        private boolean _customOnly;
        private String _outputFile;
        
        public void setCustom(boolean customOnly) {
            _customOnly = customOnly;
        }
        
        public void setOutputfile(String outputfile) {
            _outputFile = outputfile;
        }
        
        /**
         * Without an output file each line is logged separately. With one, the lines are buffered
         * with '\n' endings and written in a single call at the end, and write errors on the
         * in-memory buffer are ignored.
         */
        protected void writeOutput(List<String> lines) {
            StringBuilderWriter writer = new StringBuilderWriter();
            
            for (String line : lines) {
                if (_outputFile == null) {
                    DiagCommand.this._logger.info(line);
                }
                else {
                    try {
                        writer.write(line + "\n");
                    } catch (IOException ignored) {
                    }
                }
            }
            if (_outputFile != null) {
                FileUtil.writeFile(_outputFile, writer.getBuilder().toString());
            }
        }
        
        public void execute() {
            List<String> output = new LinkedList<String>();
            
            // The compatibility check runs first, so an incompatible environment throws before any
            // properties are listed.
            getBuildEnvironment().assertCompatibleCmdVersion();
            
            Configuration config = getBuildEnvironment().getConfig();
            if (_customOnly) {
                // This is not the full environment configuration, only the custom one
                config = getSenchaCommand().getCustomConfiguration();
            }
            
            List<String> keys = CollectionUtil.wrap(config.getData().keySet())
                .doSort(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
            
            for (String prop : keys) {
                // Keys are right-aligned in 40 columns and values left-aligned in 50; for example,
                // a 10-character key is preceded by 30 spaces.
                output.add(StringUtil.formatString("%40s : %-50s", prop, config.get(prop)));
            }
            
            writeOutput(output);
        }
    }

    public class CrashCommand extends BaseSenchaCommand {
        public void execute() {
            // Throws on every run, giving a known failure for testing error handling.
            throw new UnsupportedOperationException("Crashing is not allowed, this is an expected error!");
        }
    }

    @Doc("Generates a zip file that contains metadata about the build environment for diagnostic purposes")
    public class ExportCommand extends BaseSenchaCommand {
        public void execute() throws IOException {
            // Outside a project the environment is the install folder's: work in the current
            // folder instead.
            File current = getBuildEnvironment().isCmdEnvironment()
                ? new File(PathUtil.getCurrentDirectory())
                : getBuildEnvironment().getBaseDir();
            // A fresh temporary staging folder is created, so files from earlier exports cannot
            // mix into this one.
            File outDir = Files.createTempDirectory("sencha-diag").toFile();
            
            // The command is attached as "show" so it runs with the parent's context, and its
            // output goes to diag.log in the staging folder instead of the log.
            ShowPropsCommand propscmd = createShowProps();
            propscmd.attach(DiagCommand.this, "show");
            propscmd.setOutputfile(PathUtil.join(outDir.getAbsolutePath(), "diag.log"));
            propscmd.execute();
            
            // Entries are picked by name alone: exact names, prefixes such as "app.json" (which
            // also matches "app.json.bak"), "sencha-error-" logs, and debug.log in any letter
            // case.
            FileUtil.copy(current, outDir, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.equals(".sencha")
                        || name.startsWith("app.json")
                        || name.equals("bootstrap.json")
                        || name.equals("cmd")
                        || name.equalsIgnoreCase("debug.log")
                        || name.startsWith("package.json")
                        || name.startsWith("sencha-error-")
                        || name.equals("workspace.json");
                }
            });
            
            // The zip is written in the current folder, outside the staging folder, which is then
            // deleted.
            File zipFile = new File(current, "sencha-diag.zip");
            // The staging folder is zipped and then deleted, leaving only the zip in the working
            // folder.
            ZipUtil.zip(zipFile, outDir);
            FileUtil.delete(outDir);
            
            DiagCommand.this._logger.info("Diagnostic file generated at " + zipFile.getAbsolutePath());
        }
    }
    
    public Command createJar() {
        return new JarCommand();
    }
    
    public Command createCommand() {
        return new CommandTestCommand();
    }
    
    public Command createVersion() {
        return new VersionTestCommand();
    }
    
    /**
     * Returns the concrete type so `ExportCommand` can call `setOutputfile` on it before
     * executing.
     */
    public ShowPropsCommand createShowProps() {
        return new ShowPropsCommand();
    }
    
    public Command createCrash() {
        return new CrashCommand();
    }

    public ExportCommand createExport() {
        return new ExportCommand();
    }
}
