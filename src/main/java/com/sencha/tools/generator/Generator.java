/*
 * Renders a template source (a single file or a directory tree) into a target. Each file is
 * expanded by a transformer chosen by its suffix, and each file decides whether to overwrite, keep
 * or three-way merge with what is already on disk. generate() fills template parameters from the
 * descriptor, runs the descriptor script's init, then walks the source recursively. Each file
 * becomes a SourceFile whose Mode is dispatched to a ModeHandler built in generateFileToFile. The
 * caller's context map, the per-instance transformer cache and the optional DataStore are shared
 * across the run, and the store is saved when the run ends, whether it succeeds or fails.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExState;
import com.sencha.exceptions.ExTemplate;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Diff3;
import com.sencha.util.FileUtil;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.ProcessUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.Function;
import org.slf4j.Logger;

/**
 * Configure source, target and the other properties through the setters before calling generate().
 * getDescriptor() may replace the source with the one its descriptor names, and
 * getMergeConflicts() reports the count from the most recent generate().
 */
public class Generator {
    public static final String SACRED_SUFFIX = ".default";
    public static final String MERGE_SUFFIX = ".merge";
    public static final String VELOCITY_SUFFIX = ".vm";
    public static final String XTEMPLATE_SUFFIX = ".tpl";

    /**
     * How an existing target is treated; each constant calls the matching ModeHandler method, so
     * adding a constant needs a new handler method.
     */
    public enum Mode {
        REPLACE {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doReplace();
            }
        },
        PRESERVE {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doPreserve();
            }
        },
        MERGE {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doMerge();
            }
        };

        abstract void dispatch(ModeHandler handler);
    }

    /**
     * Parsed view of one template file: mode and transformer type come from its suffixes, and the
     * output name is the remaining name run through the default template transformer. Because it
     * reads the enclosing generator's context, targetName reflects the context at construction
     * time.
     */
    public class SourceFile {
        public final String baseName;
        public final Mode mode;
        public final File file;
        public final String targetName;
        public final String type;

        private SourceFile(File src)
        {
            String name, type;

            file = src;

            name = src.getName();

            String suffix;

            // The mode suffix is stripped first, then a transformer suffix. For example
            // 'app.js.tpl.merge' gives MERGE, name 'app.js.tpl', then type '.tpl' and baseName
            // 'app.js'; 'README.default' gives PRESERVE with no type.
            if (name.endsWith(SACRED_SUFFIX)) {
                mode = Mode.PRESERVE;
                name = name.substring(0, name.length() - SACRED_SUFFIX.length());
            }
            else if (name.endsWith(MERGE_SUFFIX)) {
                mode = Mode.MERGE;
                name = name.substring(0, name.length() - MERGE_SUFFIX.length());
            }
            else {
                mode = Mode.REPLACE;
            }

            int dot = name.lastIndexOf('.');
            // Requiring dot > 0 means a leading-dot name like '.gitignore' has no suffix; a null
            // suffix is not a key of the factory map, so such files get type null.
            suffix = dot > 0 ? name.substring(dot) : null;

            // Only '.vm' and '.tpl' are registered, so an unknown extension such as '.js' stays
            // part of the name.
            if (hasTransformer(suffix)) {
                type = suffix;
                name = name.substring(0, dot);
            }
            else {
                type = null;
            }

            baseName = name;
            this.type = type;
            // Expands template markup in the file name itself, using the shared default
            // transformer rather than one from the per-generator cache.
            targetName = _defaultTransformer.transform(name, _context);

            if (_logger.isTraceEnabled()) {
                _logger.trace(
                    "name: {}, type: {}, mode: {}, target: {}",
                    new Object[]{
                        StringUtil.escapeForLogging(name),
                        type,
                        mode,
                        StringUtil.escapeForLogging(targetName)
                    });
            }
        }

        public void generate(File targetFile) {
            // A null or unregistered type resolves to the null transformer, which copies the file
            // unchanged.
            Transformer transformer = getTransformer(type);
            if (transformer != _nullTransform && _logger.isTraceEnabled()) {
                _logger.trace("Evaluating template '{}' to '{}'",
                    file.getAbsolutePath(), targetFile.getAbsolutePath());
            }
            transformer.transform(file, targetFile, _context);
        }

        /**
         * Looks in originalDir for the file that came from the same template, matching on baseName
         * alone so its mode and transformer suffixes may differ. The match is re-parsed so it
         * expands with its own type.
         */
        public SourceFile findOriginal(File originalDir) {
            if (originalDir == null) {
                return null;
            }

            final File [] found = {null};
            final String prefix = baseName + ".";

            // The filter only records matches and rejects every entry, so listFiles builds no
            // array; if several files match, the last one visited wins.
            originalDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    String name = file.getName();
                    if (name.equals(baseName) || name.startsWith(prefix)) {
                        _logger.debug("Using original source file {}", file);
                        found[0] = file;
                    }
                    return false;
                }
            });

            if (found[0] == null) {
                return null;
            }

            return new SourceFile(found[0]);
        }
    }

    /**
     * Callback per mode, implemented anonymously in generateFileToFile so each action sees that
     * call's source, target and original file.
     */
    public interface ModeHandler {
        void doReplace();
        void doPreserve();
        void doMerge();
    }

    /**
     * A null context gets a fresh sorted map; a given map is used as is, so changes made during
     * generate() are visible to the caller while it runs.
     */
    public Generator(File src, Map<String, Object> context) {
        _context = (context == null) ? new TreeMap<String, Object>() : context;

        if (src != null) {
            setSource(src);
        }
    }

    public Generator(File src) {
        this(src, null);
    }

    public void generate() {

        // The counter restarts so getMergeConflicts() reflects only this run.
        _mergeConflicts = 0;

        // This check runs on the configured source before getDescriptor() may redirect it.
        if (!_source.canRead()) {
            throw new ExTemplate("Cannot read from source={0}", _source).raise();
        }

        final List<String> added = new ArrayList<String>();

        // The inner try saves the data store even when generation fails; the outer try removes the
        // defaulted parameters again.
        try {
            Descriptor descriptor = getDescriptor();

            descriptor.eachParam(new Action<Descriptor.Param>() {
                @Override
                public void process(Descriptor.Param param) {
                    String name = param.getName();
                    Object val = _context.get(name);
                    Object def = param.getDefaultValue();

                    // The converted value is used only for the missing and validation checks; it
                    // is not written back to the context.
                    val = param.convert(val);

                    // A missing parameter with a default gets that default for this run only and
                    // is recorded in added. A missing one without a default falls through to
                    // validate, which decides whether that is an error.
                    if (param.missing(val) && def != null) {
                        _context.put(name, def);
                        added.add(name);
                    } else {
                        String msg = param.validate(val);

                        if (msg != null) {
                            throw new ExArg("Invalid template parameter {0}: {1}",
                                            name, msg);
                        }
                    }
                }
            });

            // This is the host of the cached '.tpl' transformer, so state set by init is seen when
            // .tpl files are rendered.
            JavaScriptHost host = descriptor.getJavaScriptHost();
            Object initMethod = host.getProperty("init");

            // init is optional: it runs only when the script defines it as a function, and it
            // receives the context after defaults are filled.
            if (initMethod instanceof Function) {
                host.call("init", _context);
            }

            // _source is read again here because getDescriptor() may have replaced it with the
            // descriptor's src.
            try {
                // There are three layouts: a file to an exact target file, a directory tree to a
                // directory, or a single file into a directory under its computed targetName.
                if (_isTargetFile) {
                    generateFileToFile(
                        new SourceFile(_source), _target,
                        (_original == null) ? null : new SourceFile(_original));
                }
                else if (_source.isDirectory()) {
                    generateDirToDir(_source, _target, _original, "");
                }
                else {
                    generateFileToDir(
                        new SourceFile(_source), _target,
                        (_original == null) ? null : new SourceFile(_original));
                }
            }
            finally {
                if (_store != null) {
                    _store.save();
                }
            }
        }
        finally {
            // Only keys this call added are removed, so caller-supplied values survive.
            for (String name : added) {
                _context.remove(name);
            }
        }
    }

    public Map<String, Object> getContext() {
        return _context;
    }

    public DataStore getDataStore() {
        return _store;
    }

    public void setDataStore(DataStore store) {
        _store = store;
    }

    /**
     * Built once per generator; later calls return the cached descriptor even if the source
     * changes.
     */
    public Descriptor getDescriptor() {
        if (_descriptor == null) {
            File file = getSource();
            if (file == null) {
                throw new ExState("The source property must already be configured.");
            }

            // Create the template transformer; this also loads the
            // template's $template.js if the source has one.
            //
            XTemplateTransformer xtpl = (XTemplateTransformer)
                getTransformer(XTEMPLATE_SUFFIX);

            // When no descriptor is found, an empty Descriptor is used so callers never receive
            // null.
            _descriptor = Descriptor.loadFrom(file);
            if (_descriptor != null) {
                setSource(new File(_descriptor.getSrc()));
            } else {
                _descriptor = new Descriptor();
            }
            // Uses the same host that getTransformer cached for '.tpl', so descriptor scripts,
            // init and .tpl rendering share one JavaScript environment.
            _descriptor.setJavaScriptHost(xtpl.getJavaScriptHost());
        }
        return _descriptor;
    }

    public File getOriginal() {
        return _original;
    }

    public void setOriginal(File original) {
        _original = original;
    }

    public boolean isTargetFile() {
        return _isTargetFile;
    }

    public void setTargetFile(boolean isFile) {
        _isTargetFile = isFile;
    }

    public File getSource() {
        return _source;
    }

    public void setSource(File source) {
        _source = source;
    }

    public File getTarget() {
        return _target;
    }

    public void setTarget(File target) {
        _target = target;
    }

    public int getMergeConflicts() {
        return _mergeConflicts;
    }

    public boolean isKeepMergeFiles() {
        return _keepMergeFiles;
    }

    public void setKeepMergeFiles(boolean keepMergeFiles) {
        _keepMergeFiles = keepMergeFiles;
    }

    public String getMergeTool() {
        return _mergeTool;
    }

    public void setMergeTool(String tool) {
        _mergeTool = tool;
    }

    public String getMergeToolArgs() {
        return _mergeToolArgs;
    }

    public void setMergeToolArgs(String args) {
        _mergeToolArgs = args;
    }

    public SourceFile loadSourceFile(File src) {
        return new SourceFile(src);
    }

    /**
     * Recursively mirrors sourceDir into targetDir. relPath is the slash-separated path from the
     * template root that ignorePath is checked against, e.g. '' at the root, then 'src', then
     * 'src/app.js'.
     */
    private void generateDirToDir(File sourceDir, File targetDir, File originalDir,
        String relPath) {

        _logger.debug("Begin template dir {}", sourceDir.getAbsolutePath());
        _logger.debug("  ==> {}", targetDir.getAbsolutePath());

        prepareDir(targetDir);

        File [] sourceFiles = sourceDir.listFiles();
        // listFiles returns null when sourceDir is not a directory or cannot be listed; the target
        // directory has already been created by then.
        if (sourceFiles == null) {
            return;
        }

        Descriptor descriptor = getDescriptor();
        boolean sub = !relPath.isEmpty();

        if (sub) {
            relPath += '/';
        }

        for (File sourceFile : sourceFiles) {
            String name = sourceFile.getName();
            String subName = sub ? (relPath + name) : name;

            if (!descriptor.ignorePath(subName, _context)) {
                if (sourceFile.isDirectory()) {
                    File origSub = (originalDir == null) ? null : new File(originalDir, name);
                    // Subdirectory names are expanded for the target, but the original tree is
                    // searched with the raw template name.
                    File subDir = new File(targetDir, transformString(name));

                    generateDirToDir(sourceFile, subDir, origSub, subName);
                }
                else if (sub || !("$template.json".equals(name)
                    || "$template.js".equals(name))) {
                    // Skip the descriptor files at the top level
                    SourceFile src = new SourceFile(sourceFile);
                    // A null originalDir gives a null original, which only matters for MERGE
                    // files.
                    SourceFile org = src.findOriginal(originalDir);

                    generateFileToDir(src, targetDir, org);
                }
            }
        }

        _logger.debug("End template dir {}", sourceDir.getAbsolutePath());
    }

    private void generateFileToDir(
        final SourceFile sourceFile, File targetDir, final SourceFile originalFile) {

        generateFileToFile(
            sourceFile, new File(targetDir, sourceFile.targetName), originalFile);
    }

    /**
     * Applies the file's mode to one target. For MERGE it uses three sidecar files next to the
     * target: '.$old' for the user's copy, '.$base' for the previous generated version and '.$new'
     * for the fresh output.
     */
    private void generateFileToFile(
        final SourceFile sourceFile, final File targetFile, final SourceFile originalFile) {

        _logger.debug("Begin template file {}", sourceFile.file.getAbsolutePath());
        _logger.debug("  ==> {}", targetFile.getAbsolutePath());

        prepareDir(targetFile.getParentFile());

        sourceFile.mode.dispatch(new ModeHandler() {
            @Override
            public void doReplace() {
                sourceFile.generate(targetFile);
            }

            @Override
            public void doPreserve() {
                if (!targetFile.exists()) {
                    sourceFile.generate(targetFile);
                }
            }

            @Override
            public void doMerge() {

                // The store entry is looked up before the target is touched, and is null when no
                // store is set.
                DataStore.Entry entry = (_store == null) ? null :
                    _store.get(targetFile, sourceFile, _context);

                if (!targetFile.exists()) {
                    sourceFile.generate(targetFile);
                }
                else {
                    File baseFile = new File(targetFile + TEMP_BASE_SUFFIX);
                    File oldFile = new File(targetFile + TEMP_OLD_SUFFIX);
                    File newFile = new File(targetFile + TEMP_NEW_SUFFIX);

                    // A stale '.$old' is removed so the rename below can take its place; with
                    // keepMergeFiles it is left in place.
                    if (!_keepMergeFiles) {
                        oldFile.delete();
                    }

                    // The user's file moves aside so the new output can be written at the target
                    // path. From here the target holds generated content until a merge or restore
                    // rewrites it.
                    if (!targetFile.renameTo(oldFile)) {
                        new ExFile("Failed to move {0} to {1}", targetFile, oldFile).raise();
                    } else {
                        _logger.trace("Move original file out of the way {}", oldFile);
                    }

                    _logger.trace("Generating new version of file {}", targetFile);
                    sourceFile.generate(targetFile);

                    // Determine if we should error on merge failures.
                    boolean skipWarn = getArchitectMode() && !targetFile.getAbsolutePath().contains(".sencha") && !targetFile.getAbsolutePath().endsWith("app.json");

                    // if our "old" matches the "new", no need to merge
                    boolean restoreOldFile = false;
                    // skipWarn is true only in architect mode, for paths that do not contain
                    // '.sencha' and do not end in 'app.json'. For those paths, each unmergeable
                    // case restores the user's file instead of counting a conflict. Identical old
                    // and new output needs no merge.
                    if (FileUtil.match(targetFile, oldFile)) {

                        _logger.trace("New version of file {} matches old", targetFile);

                        if (!_keepMergeFiles) {
                            FileUtil.deleteFiles(oldFile);
                        } else {
                            // Keeping files leaves '.$old' and also writes '.$new', so both sides
                            // stay on disk.
                            FileUtil.copy(targetFile, newFile);
                        }

                        // No entry from _store ... we can't merge
                    } else if (entry == null) {
                        if (!skipWarn) {
                            addMergeConflict();
                            _logger.error("Cannot merge to {} - no data store provided", targetFile);
                            _logger.error(StringUtil.formatTemplate(
                                "Manual merge required: {0}{0}\t{1} {0}\t{2}{0}",
                                StringUtil.NewLine,
                                targetFile,
                                oldFile));
                        } else {
                            restoreOldFile = true;
                        }

                        // No stored base and no original template ... we can't merge
                    } else if (!entry.restoreTo(baseFile) && originalFile == null) {
                        // The restoreTo call in the condition above writes the stored base into
                        // '.$base' as a side effect. This error applies only when that fails and
                        // there is no original template to regenerate the base from.
                        if (!skipWarn) {
                            addMergeConflict();
                            _logger.error("Cannot merge to {} - no base version", targetFile);
                            _logger.error(StringUtil.formatTemplate(
                                "Manual merge required: {0}{0}\t{1} {0}\t{2}{0}",
                                StringUtil.NewLine,
                                targetFile,
                                oldFile));
                        } else {
                            restoreOldFile = true;
                        }

                        // Base file is probably not available.  Try regenerating from original template
                    } else {

                        // The base is regenerated from the original template only when the store
                        // did not supply one.
                        if (!baseFile.exists()) {
                            _logger.trace("Restoring original base file {}",
                                baseFile);
                            originalFile.generate(baseFile);
                        }

                        // we have all 3 files, so try merging them
                        Diff3 diff3 = new Diff3(baseFile, targetFile, oldFile);
                        // Diff3 compares the base against the new output (target) and the user's
                        // copy (old); the labels mark the generated and custom sides in conflict
                        // hunks.
                        diff3.setConflictLabels(" Generated", " Custom");

                        if (diff3.isConflicted()) {
                            if (!skipWarn) {
                                // The plain generated output is saved as '.$new' before the target
                                // is overwritten with the conflict-marked merge, so the merge tool
                                // can be given all three inputs.
                                FileUtil.copy(targetFile, newFile);
                                diff3.write(targetFile);
                                callMergeTool(targetFile);
                            } else {
                                restoreOldFile = true;
                            }
                        } else {
                            diff3.write(targetFile);
                            _logger.debug("Generated conflict-free merge {}",targetFile);
                        }
                        // Cleanup runs after callMergeTool, so the tool still sees the sidecar
                        // files.
                        if (!_keepMergeFiles) {
                            FileUtil.deleteFiles(baseFile, oldFile, newFile);
                        }
                    }

                    // Restoring puts the user's file back at the target, discarding the generated
                    // output.
                    if (restoreOldFile) {
                        if (oldFile.exists()) {
                            FileUtil.delete(targetFile);
                            if (!oldFile.renameTo(targetFile)) {
                                new ExFile("Failed to restore {0} to {1}", oldFile, targetFile).raise();
                            }
                        } else if (_logger.isDebugEnabled()){
                            _logger.error("Cannot restore old file {} : does not exist", oldFile.getAbsolutePath());
                        }
                    }
                }
            }
        });

        _logger.debug("End template file {}", sourceFile.file.getAbsolutePath());
    }

    /**
     * Resolves a conflicted target with the configured external tool; with no tool configured, the
     * file counts as a conflict at once. Each space-separated argument has its placeholders
     * replaced, e.g. '{base} {user} {generated} {out}' for target 'app.js' becomes 'app.js.$base
     * app.js.$old app.js.$new app.js'.
     */
    private void callMergeTool(File file) {
        boolean conflict = StringUtil.isNullOrEmpty(_mergeTool);

        if (!conflict) {
            _logger.warn("Use merge tool to resolve conflict: {}", file);

            List<String> cmd = new ArrayList<String>();

            cmd.add(_mergeTool);

            String[] args = _mergeToolArgs.split(" ");
            for (String arg : args) {
                arg = arg.replace(PARAM_BASE_FILE, file + TEMP_BASE_SUFFIX);
                arg = arg.replace(PARAM_GENERATED_FILE, file + TEMP_NEW_SUFFIX);
                arg = arg.replace(PARAM_CUSTOM_FILE, file + TEMP_OLD_SUFFIX);
                arg = arg.replace(PARAM_OUT_FILE, file.toString());
                cmd.add(arg);
            }

            ProcessUtil.exec(cmd);

            // When the arguments contain {out}, any remaining line starting with '<<<<<<<' counts
            // as an unresolved conflict; otherwise the '.$base' file is copied over the target.
            if (_mergeToolArgs.contains(PARAM_OUT_FILE)) {
                for (String line : FileUtil.readFileLines(file)) {
                    if (line.startsWith("<<<<<<<")) {
                        conflict = true;
                        break;
                    }
                }
            } else {
                FileUtil.copy(file + TEMP_BASE_SUFFIX, file.toString());
            }
        }

        if (conflict) {
            addMergeConflict();
            _logger.error("MERGE CONFLICT - {}", file);
            _logger.error("Please resolve manually");
        }
    }

    /**
     * The result of mkdirs is not checked directly: the checks that follow fail both when creation
     * failed and when the path exists as a plain file.
     */
    private void prepareDir(File targetDir) {
        targetDir.mkdirs();

        if (!targetDir.canWrite() || !targetDir.isDirectory()) {
            throw new ExTemplate("Cannot write to targetDir='{0}'", targetDir).raise();
        }
    }

    private String transformString(String str) {
        return _defaultTransformer.transform(str, _context);
    }

    public void setArchitectMode(boolean enable)
    {
        _architectMode = enable;
    }

    public boolean getArchitectMode()
    {
        return _architectMode;
    }

    private void addMergeConflict() {
        addMergeConflict(1);
    }

    private void addMergeConflict(int count) {
        _mergeConflicts += count;
    }

    /**
     * The registered suffixes are '.vm' and '.tpl'; a null name gives false.
     */
    private static boolean hasTransformer(String name) {
        return _transformerFactories.containsKey(name);
    }

    /**
     * Resolves a transformer by suffix and caches it per generator, including the null transformer
     * for unknown or null names, so each suffix is created and set up once.
     */
    private Transformer getTransformer(String name) {
        Transformer transformer = _transformers.get(name);
        if (transformer == null) {
            TransformerFactory factory = _transformerFactories.get(name);
            if (factory == null) {
                transformer = _nullTransform;
            }
            else {
                transformer = factory.get();
                // A '.tpl' transformer gets the template directory's $template.js loaded into its
                // host when first requested. getDescriptor() triggers this, so the load uses the
                // source as it was before any redirect.
                if (transformer instanceof XTemplateTransformer) {
                    // Load the template's $template.js if we have a src
                    // and the script exists there.
                    File file = getSource();
                    if (file != null) {
                        file = new File(file, "$template.js");
                        if (file.exists()) {
                            XTemplateTransformer xtpl =
                                (XTemplateTransformer)transformer;
                            JavaScriptHost js = xtpl.getJavaScriptHost();
                            js.load(file);
                        }
                    }
                }
            }

            _transformers.put(name, transformer);
        }
        return transformer;
    }

    private interface TransformerFactory {
        Transformer get();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Shared by all generators; copies files unchanged.
     */
    private static final Transformer _nullTransform = new NullTransformer();
    /**
     * Shared by all generators for expanding file and directory names; it is not created through
     * getTransformer, so $template.js is not loaded into it.
     */
    private static final Transformer _defaultTransformer = new XTemplateTransformer();

    /**
     * Maps a transformer suffix to its factory; hasTransformer checks the same keys.
     */
    private static final Map<String, TransformerFactory> _transformerFactories =
        new HashMap<String, TransformerFactory>();

    static
    {
        // Default transformer factories.
        _transformerFactories.put(VELOCITY_SUFFIX, new TransformerFactory() {
            // The Velocity transformer is created on first use and then shared by every generator,
            // since this factory is static.
            VelocityTransformer _xform;
            public Transformer get() {
                if (_xform == null) {
                    _xform = new VelocityTransformer();
                }
                return _xform;
            }
        });
        _transformerFactories.put(XTEMPLATE_SUFFIX, new TransformerFactory() {
            // Each call creates a new instance, but getTransformer caches it, giving one '.tpl'
            // transformer and host per generator.
            public Transformer get() {
                // A new transformer is allocated on every call.
                return new XTemplateTransformer();
            }
        });
    }

    /**
     * Sidecar suffixes appended to the target path during a merge.
     */
    private static final String TEMP_BASE_SUFFIX = ".$base";
    private static final String TEMP_OLD_SUFFIX = ".$old";
    private static final String TEMP_NEW_SUFFIX = ".$new";

    /**
     * Placeholders in mergeToolArgs, replaced in callMergeTool.
     */
    private static final String PARAM_BASE_FILE = "{base}";
    private static final String PARAM_GENERATED_FILE = "{generated}";
    private static final String PARAM_CUSTOM_FILE = "{user}";
    private static final String PARAM_OUT_FILE = "{out}";

    /**
     * Template parameters, shared with the caller as described at the constructor.
     */
    private final Map<String, Object> _context;
    private final Map<String, Transformer> _transformers =
        new HashMap<String, Transformer>();

    private boolean _isTargetFile = false;
    private File _original;
    private DataStore _store;
    private File _source;
    private File _target;
    private boolean _architectMode;
    private boolean _keepMergeFiles = false;
    private String _mergeTool;
    private String _mergeToolArgs;
    /**
     * Conflicts counted since the last generate() call began.
     */
    private int _mergeConflicts = 0;
    private Descriptor _descriptor;
}
