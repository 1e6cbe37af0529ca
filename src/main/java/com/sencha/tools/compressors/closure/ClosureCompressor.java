package com.sencha.tools.compressors.closure;

import com.google.javascript.jscomp.BasicErrorManager;
import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CommandLineRunner;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.SourceMap;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.BaseCompressor;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.util.Converter;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;

import org.slf4j.Logger;

/**
 * Compressor backed by the Closure compiler (simple optimizations). In transpile-only mode it
 * only rewrites newer syntax down to the output language level and keeps the code readable.
 * Options: "fileNameFrom" (input name used in messages and the source map), "fileNameTo"
 * (output name written into the source map), "sourceMapOutputPath" (turns on the source map,
 * read back with getSourceMap) and "polyfills" (true to add polyfills for newer library calls).
 */
public class ClosureCompressor extends BaseCompressor {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public static final String
        FILE_NAME_FROM = "fileNameFrom",
        FILE_NAME_TO = "fileNameTo",
        SOURCE_MAP_OUTPUT_PATH = "sourceMapOutputPath",
        POLYFILLS = "polyfills";

    /**
     * The language externs shipped with Closure (es3, es5, es6, es6_collections), read once.
     * Simple optimizations rename no properties, so the browser API externs are not needed.
     */
    private static Map<String, String> _externs;

    /** Closure logs every skipped pass through java.util.logging; keep only its errors. */
    private static final java.util.logging.Logger _closureLog =
        java.util.logging.Logger.getLogger("com.google.javascript.jscomp");

    static {
        // The static field keeps a strong reference; java.util.logging holds loggers weakly, and
        // the level would be lost if the logger were collected.
        _closureLog.setLevel(Level.SEVERE);
    }

    /** The $jscomp helpers and the Closure runtime library (under jscomp/js) defining each. */
    private static final Map<String, String> _runtimeLibraries = new HashMap<String, String>();

    static {
        // The first entry is the library path, the rest are helpers it defines; $jscomp.global and
        // $jscomp.getGlobal both map to util/global.
        String[][] libs = {
            { "util/finddescriptor", "findDescriptor" },
            { "util/objectcreate", "objectCreate" },
            { "util/stringpadding", "stringPadding" },
            { "util/defineproperty", "defineProperty" },
            { "util/checkstringargs", "checkStringArgs" },
            { "util/global", "getGlobal", "global" },
            { "util/findinternal", "findInternal" },
            { "util/reflectobject", "reflectObject" },
            { "util/owns", "owns" },
            { "util/polyfill", "polyfill" },
            { "es6/symbol", "initSymbol", "Symbol", "initSymbolIterator", "arrayIterator", "iteratorPrototype" },
            { "es6/util/construct", "construct" },
            { "es6/util/arrayfromiterator", "arrayFromIterator" },
            { "es6/util/arrayfromiterable", "arrayFromIterable" },
            { "es6/util/inherits", "inherits" },
            { "es6/util/makeiterator", "makeIterator" },
            { "es6/util/setprototypeof", "setPrototypeOf", "underscoreProtoCanBeSet" },
            { "es6/util/iteratorfromarray", "iteratorFromArray" },
            { "es6/util/assign", "assign" },
            { "es6/map", "MapEntry" },
            { "es6/generator_engine", "generator" },
            { "es6/execute_async_generator", "asyncExecutePromiseGenerator", "asyncExecutePromiseGeneratorFunction" },
        };
        for (String[] lib : libs) {
            for (int i = 1; i < lib.length; i++) {
                // A helper listed under two libraries keeps the last one.
                _runtimeLibraries.put(lib[i], lib[0]);
            }
        }
    }

    /**
     * Captures the member after $jscomp., e.g. inherits from $jscomp.inherits; names missing from
     * the table are ignored.
     */
    private static final Pattern _jscompHelper = Pattern.compile("\\$jscomp\\.([A-Za-z_$][\\w$]*)");

    private boolean _transpileOnly = false;
    /**
     * Per instance and overwritten by each compress call.
     */
    private String _sourceMap;

    public void setTranspileOnly(boolean transpileOnly) {
        _transpileOnly = transpileOnly;
    }

    /**
     * The V3 source map of the last compress call, or null when no "sourceMapOutputPath" option
     * was set.
     */
    public String getSourceMap() {
        return _sourceMap;
    }

    @Override
    public String compress(String data) {
        StringBuilderWriter writer = new StringBuilderWriter();
        compress(data, writer);
        return writer.getBuilder().toString();
    }

    @Override
    public void compress(String data, Writer writer) {
        Map<String, Object> opts = getOptions();
        // Without names, messages and the map use input.js and output.js.
        String fileFrom = ObjectUtil.toString(opts.get(FILE_NAME_FROM), "input.js");
        String fileTo = ObjectUtil.toString(opts.get(FILE_NAME_TO), "output.js");
        String mapPath = ObjectUtil.toString(opts.get(SOURCE_MAP_OUTPUT_PATH), null);

        // Cleared first, so a failed compile does not leave the previous map behind.
        _sourceMap = null;
        // In transpile-only mode this first run may only serve to find the helpers in use.
        Compiler compiler = run(fileFrom, data, createOptions(mapPath));
        if (_transpileOnly) {
            // transpile-only passes leave the $jscomp helpers they call undefined: add them
            Set<String> libs = getRuntimeLibraries(compiler.toSource());
            // When no known helper is used, the first run's output is kept.
            if (!libs.isEmpty()) {
                CompilerOptions options = createOptions(mapPath);
                options.setForceLibraryInjection(libs);
                // The original data is compiled again with the libraries injected, and the first
                // run's output is dropped.
                compiler = run(fileFrom, data, options);
            }
        }

        try {
            writer.write(compiler.toSource());
            // The map is built only when a path was given; fileTo names the output file inside the
            // map.
            if (mapPath != null && compiler.getSourceMap() != null) {
                StringBuilder map = new StringBuilder();
                compiler.getSourceMap().appendTo(map, fileTo);
                _sourceMap = map.toString();
            }
        } catch (IOException ex) {
            // Writer failures are rethrown unchecked.
            throw BasicException.raise(ex);
        }
    }

    private Compiler run(String fileFrom, String data, CompilerOptions options) {
        // A new Compiler for each run, each with its own error manager.
        Compiler compiler = new Compiler(new LoggingErrorManager());

        Result result;
        try {
            result = compiler.compile(
                    getExterns(),
                    Collections.singletonList(SourceFile.fromCode(fileFrom, data)),
                    options);
        } catch (Exception ex) {
            // Any exception thrown inside Closure is wrapped with the input name.
            throw new ExBuild(ex, "Closure compiler failed on {0}", fileFrom).raise();
        }

        if (!result.success) {
            // LoggingErrorManager already logs each error; here they are joined, one per line,
            // into the build error.
            StringBuilder msg = new StringBuilder();
            for (JSError err : compiler.getErrors()) {
                msg.append(err.toString()).append('\n');
            }
            throw new ExBuild("Closure compiler failed on {0}: {1}", fileFrom, msg.toString().trim()).raise();
        }
        return compiler;
    }

    /**
     * The Closure runtime libraries that define the $jscomp helpers used by code (e.g.
     * $jscomp.inherits is in es6/util/inherits).
     */
    private static Set<String> getRuntimeLibraries(String code) {
        // TreeSet keeps the libraries unique and sorted, so a helper used many times adds its
        // library once.
        Set<String> libs = new TreeSet<String>();
        Matcher m = _jscompHelper.matcher(code);
        while (m.find()) {
            String lib = _runtimeLibraries.get(m.group(1));
            if (lib != null) {
                libs.add(lib);
            }
        }
        return libs;
    }

    private CompilerOptions createOptions(String mapPath) {
        CompilerOptions options = new CompilerOptions();
        if (_transpileOnly) {
            // Transpile-only skips the optimization passes and pretty-prints, so the output stays
            // readable.
            options.setSkipNonTranspilationPasses(true);
            options.setPrettyPrint(true);
        } else {
            CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        }

        JsLanguageLevel in = getInputLanguageLevel();
        JsLanguageLevel out = getOutputLanguageLevel();
        // With no input level, or ANY, the input is parsed with the newest syntax Closure knows.
        CompilerOptions.LanguageMode inMode = (in == null || in == JsLanguageLevel.ANY)
                ? CompilerOptions.LanguageMode.ECMASCRIPT_NEXT
                : in.getClosureLanguageMode();
        // Without an output level the code is lowered to ES5.
        CompilerOptions.LanguageMode outMode = (out == null)
                ? CompilerOptions.LanguageMode.ECMASCRIPT5
                : out.getClosureLanguageMode();
        if (outMode == CompilerOptions.LanguageMode.ECMASCRIPT_NEXT) {
            // there is nothing newer to write, so keep the input syntax as it is
            outMode = CompilerOptions.LanguageMode.NO_TRANSPILE;
        }
        options.setLanguageIn(inMode);
        options.setLanguageOut(outMode);

        // the output is concatenated with other code, so never make it strict on its own
        options.setEmitUseStrict(false);
        // The input is not treated as strict either, so code that relies on non-strict rules is
        // accepted.
        options.setStrictModeInput(false);

        Object polyfills = getOptions().get(POLYFILLS);
        // Polyfills stay off unless the option is set and converts to true.
        options.setRewritePolyfills(polyfills != null && Converter.convert(polyfills, Boolean.class));

        if (mapPath != null) {
            // Closure builds a source map only when this path is set.
            options.setSourceMapOutputPath(mapPath);
            options.setSourceMapFormat(SourceMap.Format.V3);
            options.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);
        }
        return options;
    }

    /**
     * Fresh extern files for one compile (Closure files are not shared between compiles); the
     * extern text is read once.
     */
    private static synchronized List<SourceFile> getExterns() throws IOException {
        // Read lazily under the class lock, so concurrent compressors read the externs only once.
        if (_externs == null) {
            Map<String, String> externs = new LinkedHashMap<String, String>();
            for (SourceFile file : CommandLineRunner.getBuiltinExterns(CompilerOptions.Environment.BROWSER)) {
                // Keeps names ending in /es3.js, /es5.js, /es6.js or /es6_collections.js; the
                // browser API externs are dropped.
                if (file.getName().matches(".*/es[356](_collections)?\\.js")) {
                    externs.put(file.getName(), file.getCode());
                }
            }
            // Assigned only once complete, so a failed read leaves the cache empty and the next
            // call tries again.
            _externs = externs;
        }
        List<SourceFile> files = new ArrayList<SourceFile>();
        for (Map.Entry<String, String> extern : _externs.entrySet()) {
            // New SourceFile objects on every call; only the text is shared.
            files.add(SourceFile.fromCode(extern.getKey(), extern.getValue()));
        }
        return files;
    }

    /**
     * Sends Closure's messages to our log instead of its own console output.
     */
    private static class LoggingErrorManager extends BasicErrorManager {
        @Override
        public void println(CheckLevel level, JSError error) {
            // Only errors go to the error log; warnings and notes go to debug.
            if (level == CheckLevel.ERROR) {
                _logger.error("{}", error);
            } else {
                _logger.debug("{}", error);
            }
        }

        @Override
        protected void printSummary() {
        }
    }
}
