/*
 * Configures a Generator from task attributes and fills its context from nested load and param
 * elements, then runs generate. The attributes set the source, target, original path, an optional
 * data store and a merge tool. Nested elements are only recorded when Ant creates them, and their
 * apply methods run during execute. After generation, a non-zero merge conflict count is published
 * as the property merge.conflicts.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.DataStoreImpl;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class GeneratorTask extends BaseAntTask {

        /* Types
        ---------------------------------------------------------------------------------------------*/

        public interface ContextSource {
                /**
                 * Writes entries into the generator's shared context map; it is called once for
                 * each execution of the task.
                 */
                void apply();
        }

        public static enum LOAD_TYPE {
                JSON,
                PROPERTIES
        }

        public class Load implements ContextSource {
                private String _file;
                private LOAD_TYPE _type;

                /**
                 * Expands properties and resolves relative paths against the project basedir, so
                 * _file always holds an absolute path once set.
                 */
                public void setFile(String name) {
                        Project project = getProject();
                        String replaced = project.replaceProperties(name);
                        _file = project.resolveFile(replaced).getAbsolutePath();
                }

                public void setType(String type) {
                        // Upper-casing makes the match case-insensitive, so "json" or "Json" both
                        // select JSON; an unknown name makes valueOf throw
                        // IllegalArgumentException.
                        _type = LOAD_TYPE.valueOf(type.toUpperCase());
                }

                public void apply() {
                        final Map<String, Object> context = _generator.getContext();

                        // An explicit type wins over the file extension; for example,
                        // type="properties" on data.json reads that file as properties.
                        LOAD_TYPE type = _type;
                        if (type == null) {
                                if (StringUtil.isNullOrEmpty(_file)) {
                                        throw new ExArg("Missing required 'file' attribute on <load>").raise();
                                }

                                // Extension inference: x.json gives JSON, x.conf or x.cfg gives
                                // PROPERTIES, and x.txt is rejected.
                                if (_file.endsWith(".json")) {
                                        type = LOAD_TYPE.JSON;
                                }
                                else
                                if (_file.endsWith(".properties") || _file.endsWith(".conf") || _file.endsWith(".cfg")) {
                                        type = LOAD_TYPE.PROPERTIES;
                                }
                                else {
                                        throw new ExArg("Unknown type of 'file' on <load>: '{0}'", _file).raise();
                                }
                        }

                        switch (type) {
                                case PROPERTIES:
                                        loadProperties(context);
                                        break;
                                case JSON:
                                        loadJson(context);
                                        break;
                        }
                }

                private void loadProperties(final Map<String, Object> context) {
                        Configuration conf = new Configuration();
                        conf.load(new File(_file));
                        conf.each(new Configuration.Each() {
                                public boolean each(String key, Object value) {
                                        // Keys are copied unchanged, replacing any value an
                                        // earlier source put under the same key.
                                        context.put(key, value);
                                        return true;
                                }
                        });
                }

                private void loadJson(final Map<String, Object> context) {
                        // The top-level JSON value must be an object; only its top-level entries
                        // are copied, nested maps and lists are placed in the context as whole
                        // values.
                        Map<String, Object> obj = JsonUtil.loadJson(new File(_file), Map.class);

                        for (Map.Entry<String, Object> entry : obj.entrySet()) {
                                context.put(entry.getKey(), entry.getValue());
                        }

                        // app.json also exposes its "name" as "appName"
                        if (_file.endsWith("app.json") && context.containsKey("name")) {
                                // For example, {"name":"MyApp"} yields both name and appName. The
                                // suffix test also matches files such as webapp.json, and
                                // containsKey checks the whole context, so a name set by an
                                // earlier source also triggers the copy.
                                context.put("appName", context.get("name"));
                        }
                }
        }

        /**
         * One name/value pair for the context. The value comes from the value, location or
         * property attribute, and whichever of those setters runs last wins.
         */
        public class Param implements ContextSource {
                private String _name;
                private Object _value;

                public String getName() {
                        return _name;
                }

                public void setName(String name) {
                        _name = getProject().replaceProperties(name);
                }

                /**
                 * Turns a path relative to the project basedir into an absolute path string, after
                 * expanding properties.
                 */
                public void setLocation(Object value) {
                        Project project = getProject();

                        String replaced = project.replaceProperties(value.toString());

                        _value = project.resolveFile(replaced).getAbsolutePath();
                }
                
                public void setProperty(String propertyName) {
                		Project project = getProject();
                		// Takes the property's raw value without further expansion; an unset
                		// property gives null, which apply still stores under the name.
                		_value = project.getProperty(propertyName);
                }

                public Object getValue() {
                        return _value;
                }

                /**
                 * Only string values get ${} expansion; any other object is stored as given.
                 */
                public void setValue(Object value) {
                        if (value instanceof String) {
                                _value = getProject().replaceProperties((String)value);
                        } else {
                                _value = value;
                        }
                }

                public void apply() {
                        _logger.trace("setParam: {} {}", _name, _value);

                        Map<String, Object> context = _generator.getContext();
                        context.put(getName(), getValue());
                }
        }

        /* Members
        ---------------------------------------------------------------------------------------------*/

        private static final Logger _logger = SenchaLogManager.getLogger();

        /**
         * Holds the nested load and param elements in the order they appear in the build file.
         */
        private final List<ContextSource> _contextSources = new ArrayList<ContextSource>();
        /**
         * One generator per task instance; the setters below configure it before doExecute calls
         * generate.
         */
        private final Generator _generator = new Generator(null);
        private File _baseDir;
        private File _store;
        private Boolean _keepMergeFiles = false;

        /* API
        ---------------------------------------------------------------------------------------------*/

        public Load createLoad() {
                // Ant calls this for each nested load element; the source is only queued here and
                // reads its file later in doExecute.
                Load load = new Load();
                _contextSources.add(load);
                return load;
        }
        
        public Param createParam() {
                Param param = new Param();
                _contextSources.add(param);
                return param;
        }

        /**
         * Made absolute here; doExecute may also fill it from the target directory when a store is
         * given.
         */
        public void setBasedir(String baseDir) {
                _baseDir = PathUtil.getAbsoluteFile(baseDir);
        }

        public void setDir(String dir) {
                _generator.setSource(new File(dir));
        }

        public void setFile(String file) {
                _generator.setSource(new File(file));
        }

    public void setKeepMergeFiles(boolean keep) {
        _keepMergeFiles = keep;
    }


        public void setOriginal(String original) {
                // An empty value or one starting with "no-legacy" leaves the generator's original
                // path unset.
                if (!StringUtil.isNullOrEmpty(original) && !original.startsWith("no-legacy")) {
                        _logger.debug("Setting original load path to {}", original);
                        _generator.setOriginal(PathUtil.getAbsoluteFile(original));
                }
        }

        public void setStore(String store) {
                _store = PathUtil.getAbsoluteFile(store);
        }

        /**
         * Sets the target directory
         * @param dir Directory to set
         */
        public void setTodir(String dir) {
                _generator.setTarget(new File(dir));
        }

        /**
         * Sets the target file
         * @param file File to set
         */
        public void setTofile(String file) {
                // Marking the target as a single file also stops doExecute from using the target
                // as the default basedir.
                _generator.setTarget(new File(file));
                _generator.setTargetFile(true);
        }

        @Override
        public void doExecute() {
                Project proj = getProject();
                // Only the exact string "true" turns architect mode on; "TRUE" or "yes" do not.
                if ("true".equals(proj.getProperty("cmd.architect.mode"))) {
                        _generator.setArchitectMode(true);
                }

                _logger.debug("Running generate");

                // For example, store="s.json" with todir="out" and no basedir makes basedir the
                // absolute path of out.
                if (_store != null && _baseDir == null && !_generator.isTargetFile()) {
                        setBasedir(_generator.getTarget().toString());
                }

                _generator.setKeepMergeFiles(_keepMergeFiles);

                if (_store != null && _baseDir != null) {
                        // When FileUtil.parentsExist rejects the store path, no data store is set
                        // and generation continues without one.
                        if (FileUtil.parentsExist(_store)) {
                                _logger.debug("Initialize generator store {} (basedir={})", _store, _baseDir);
                                _store.getParentFile().mkdirs();
                                _generator.setDataStore(new DataStoreImpl(_store, _baseDir));
                        } else {
                                _logger.debug("Skipping generator store (not all parent dirs exist)");
                        }
                }
                else
                if (_baseDir != null) {
                        new ExArg("Must provide 'store' attribute with 'basedir'").raise();
                }
                else
                if (_store != null) {
                        new ExArg("Must provide 'basedir' attribute with 'store'").raise();
                }

                // IMPORTANT: *before* generate
                for (ContextSource contextSource : _contextSources) {
                        // Sources apply in declaration order, so a later load or param overwrites
                        // a key set by an earlier one.
                        contextSource.apply();
                }

                String mergeTool = proj.getProperty("cmd.merge.tool");
                if (!StringUtil.isNullOrEmpty(mergeTool)) {
                        _generator.setMergeTool(mergeTool);

                        // Arguments are read only when a merge tool is configured; arguments alone
                        // are ignored.
                        String mergeToolArgs = proj.getProperty("cmd.merge.tool.args");
                        if (!StringUtil.isNullOrEmpty(mergeToolArgs)) {
                                _generator.setMergeToolArgs(mergeToolArgs);
                        }
                }

                _generator.generate();

                int conflicts = _generator.getMergeConflicts();
                if (conflicts > 0) {
                        _logger.debug("Detected {} merge conflicts", conflicts);
                        // Left unset when there are no conflicts, so the build can test whether
                        // the property exists.
                        proj.setProperty("merge.conflicts", String.format("%d", conflicts));
                }

        }
}
