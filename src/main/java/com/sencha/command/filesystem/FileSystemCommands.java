/*
 * Provides the filesystem subcommands: concatenating files, minifying JavaScript with a selectable
 * compressor, producing vcdiff deltas in JSON, and a cache switch that now only logs a warning. It
 * also creates slice, mirror and web command objects. Each create method returns a fresh inner
 * command instance, whose setters take the options before execute runs. All of them share one
 * static logger.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.external.VcDiffRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

@Doc("Utility commands to work with files")
public class FileSystemCommands extends Commands {

    /**
     * Empty common base for the inner commands.
     */
    private abstract class BaseFilesysCommand extends Command {
    }

    @Doc("Concatenate multiple files into one")
    public class ConcatenateCommand extends BaseFilesysCommand {

        @Required
        @Doc("The destination file to write concatenated content")
        public void setTo(String filename) {
            _toFile = filename;
        }

        /**
         * Splits on commas without trimming, and repeated calls keep adding to the list.
         */
        @Doc("List of files to concatenate, comma-separated")
        public void setFrom(String filename) {
            java.util.Collections.addAll(_fromFiles, filename.split(","));
        }

        /**
         * Positional files are appended after those given through setFrom, and the files are
         * written into the destination in that list order.
         */
        public void execute(@Alias("files") String... infiles) {

            if (infiles != null) {
                Collections.addAll(_fromFiles, infiles);
            }

            for (String file : _fromFiles) {
                _logger.debug("Concatenating {} to {}", file, _toFile);
                FileUtil.appendFile(new File(file), new File(_toFile));
            }
        }

        private List<String> _fromFiles = new ArrayList<String>();
        private String _toFile;
    }

    @Doc("Minify a JavaScript file")
    public class MinifyCommand extends BaseFilesysCommand {

        @Doc("The destination filename for minified output.")
        public void setTo(String filename) {
            _toFile = filename;
        }

        @Doc("The input js file to minify")
        public void setFrom(String filename) {
            _fromFile = filename;
        }

        /**
         * "yui" is swapped for "cmd" with an info message; any other value is stored as given and
         * only checked in execute.
         */
        @Private
        @Doc("The compressor to use (closure or cmd). default: cmd")
        public void setCompressor(String compressor) {
            if (YUI.equals(compressor)) {
                _logger.info("YUI compressor has been removed.  Using --cmd compressor instead.");
                compressor = CMD;
            }
            _compressor = compressor;
        }

        /**
         * The getters compare ignoring case, while execute selects by case-sensitive prefix.
         */
        public boolean getClosure() {
            return CLOSURE.equalsIgnoreCase(_compressor);
        }

        /**
         * The boolean argument is ignored, so any value selects closure; setUglify, setCmd and
         * setYui behave the same way.
         */
        @Private
        @Doc("Enable the Google Closure Compiler (experimental / not recommended)")
        public void setClosure(boolean closure) {
            setCompressor(CLOSURE);
        }

        /**
         * Honoured only with closure; other compressors log a warning in execute.
         */
        @Doc("Enable SourceMap generation (only when used in conjunction with the closure compiler)")
        public void setGenerateSourceMap(boolean generateSourceMap) {
            _genSourceMap = generateSourceMap;
        }

        public boolean getUglify() {
            return UGLIFY.equalsIgnoreCase(_compressor);
        }

        @Private
        @Doc("Enable the Uglify compressor (experimental / not recommended)")
        public void setUglify(boolean uglify) {
            setCompressor(UGLIFY);
        }

        // --yui is mapped to --cmd
        public boolean getYui() {
            return CMD.equalsIgnoreCase(_compressor);
        }

        @Doc("Enable the Cmd Compressor (the default).")
        public void setCmd(boolean cmd) {
            setCompressor(CMD);
        }

        public boolean getCmd() {
            return CMD.equalsIgnoreCase(_compressor);
        }

        // --yui is mapped to --cmd
        @Private
        @Doc("YUI compressor has been removed (--cmd will be used instead).")
        public void setYui(boolean yui) {
            setCompressor(CMD);
        }

        public JsLanguageLevel getLevel() {
            return _level;
        }

        @Doc("Sets the language level for JS compression.  Default is ES5.")
        public void setLevel(JsLanguageLevel level) {
            _level = level;
        }

        /**
         * File names are taken before any path normalization and are used only for the source map
         * options and reference. The compressor is chosen by prefix, so for example "closure-x"
         * selects Closure and an unknown value raises ExState.
         */
        public void execute() {

            String fileNameFrom = new File(_fromFile).getName();
            String fileNameTo = new File(_toFile).getName();

            String data = FileUtil.readFile(_fromFile);

            Compressor comp;

            if (_compressor.startsWith(CLOSURE)) {
                comp = new ClosureCompressor();
            } else if (_compressor.startsWith(UGLIFY)) {
                comp = new UglifyCompressor();
            } else if (_compressor.startsWith(CMD)) {
                comp = new CmdJavascriptCompressor();
            } else {
                throw new ExState("Unsupported Compressor : {0}", _compressor).raise();
            }

            // The paths are normalized only when debug logging is enabled, and the normalized
            // paths are the ones used for the later writes.
            if (_logger.isDebugEnabled()) {
                _fromFile = PathUtil.normalizePathCharacters(_fromFile);
                _toFile = PathUtil.normalizePathCharacters(_toFile);
                _logger.debug("Minifying {} to {} using {}", _fromFile, _toFile, _compressor);
            }

            if (_compressor.startsWith(CLOSURE) && _genSourceMap) {
                HashMap<String, Object> opts = new HashMap<String, Object>();
                opts.put("fileNameFrom", fileNameFrom);
                opts.put("fileNameTo", fileNameTo);
                opts.put("sourceMapOutputPath", fileNameTo + ".map");
                comp.setOptions(opts);
            } else if (_genSourceMap){
                _logger.warn("SourceMaps can only be generated when using the closure compiler");
            }

            // Without a level, the compressor's own default language level applies.
            if (_level != null) {
                comp.setOutputLanguageLevel(_level);
            }

            String minified = comp.compress(data);
            // For output "build/app.min.js", the map goes to build/app.min.js.map and "//#
            // sourceMappingURL=app.min.js.map" is appended, so the reference is relative to the
            // output file.
            if (_compressor.startsWith(CLOSURE) && _genSourceMap) {
                // write the source map file for closure
                FileUtil.writeFile(_toFile + ".map", ((ClosureCompressor)comp).getSourceMap());

                // add the reference to the map
                minified += "\n//# sourceMappingURL=" + fileNameTo + ".map";
            }

            FileUtil.writeFile(_toFile, minified);
        }

        /**
         * Compressor names matched by prefix in execute; YUI is only recognised so it can be
         * redirected to CMD.
         */
        private static final String
            CLOSURE = "closure",
            UGLIFY = "uglify",
            YUI = "yui",
            CMD = "cmd";
        private JsLanguageLevel _level;
        private String _fromFile;
        private String _toFile;
        /**
         * Cmd is the default compressor when no option selects another.
         */
        private String _compressor = CMD;
        private boolean _genSourceMap;
    }

    @Doc("Generates deltas between two files in JSON format")
    public class DifferenceCommand extends BaseFilesysCommand {

        @Required
        public void setTo(String filename) {
            _toFile = filename;
        }

        @Required
        public void setFrom(String filename) {
            _fromFile = filename;
        }

        @Required
        public void setDelta(String filename) {
            _deltaFile = filename;
        }

        /**
         * All three paths are required and made absolute, so vcdiff resolves them independently of
         * its working directory.
         */
        public void execute() {
            // resolve all paths to absolute form before handing them to vcdiff

            _fromFile = new File(_fromFile).getAbsolutePath();
            _toFile = new File(_toFile).getAbsolutePath();
            _deltaFile = new File(_deltaFile).getAbsolutePath();

            String[] args = {
                    "encode", "-json",
                    "-dictionary", _fromFile,
                    "-target", _toFile,
                    "-delta", _deltaFile,
                    "--stats"
            };

            // an empty target file cannot be diffed
            File tf = new File(_toFile);
            // File.length returns 0 for a missing file too, so a nonexistent target is rejected
            // here before vcdiff is started.
            if ( tf.length() == 0) {
                throw new BasicException("Cannot calculate diff to empty file : " + _toFile) ;
            }

            VcDiffRunner runner = new VcDiffRunner();
            ExternalProcess proc = runner.run(args);

            int ecode = proc.getExitCode();

            // Only an exit code above zero counts as failure; the captured output is logged at
            // error level before ExProcess is raised.
            if (ecode > 0) {
                _logger.error(StringUtil.formatString("\n%s", proc.getOutput()));
                throw new ExProcess("vcdiff exited with non-zero code : {0}", ecode).raise();
            }
        }

        private String _fromFile;
        private String _toFile;
        private String _deltaFile;
    }

    @Private
    @Doc("Controls file system caching behavior")
    public class CacheCommand extends BaseFilesysCommand {

        @Doc("Enables / disables file system io caching (default: false)")
        public void setEnable(boolean enable) {
            _doEnable = enable;
        }

        public boolean getEnable() {
            return _doEnable;
        }

        /**
         * The enable argument, like setEnable, is stored but has no effect on behaviour.
         */
        public void execute(@Configures("enable") boolean enable) {
            // Caching is no longer supported; only a warning is logged.
            _logger.warn("File system caching has been deprecated. This command will be removed in future versions of Sencha Cmd.");
        }

        private boolean _doEnable = false;
    }

    /**
     * Each call returns a new instance, so option state is not carried between runs.
     */
    public ConcatenateCommand createConcatenate() {
        return new ConcatenateCommand();
    }

    public MinifyCommand createMinify() {
        return new MinifyCommand();
    }

    public DifferenceCommand createDifference() {
        return new DifferenceCommand();
    }

    public SliceCommand createSlice() {
        return new SliceCommand();
    }

    public MirrorCommands createMirror() {
        return new MirrorCommands();
    }

    @Private
    public WebCommands createWeb() {
        return new WebCommands();
    }

    public CacheCommand createCache() {
        return new CacheCommand();
    }

    /**
     * Shared by all inner commands through the outer instance.
     */
    private final static Logger _logger = SenchaLogManager.getLogger();
}
