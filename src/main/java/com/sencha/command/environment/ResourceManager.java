/*
 * Gathers resource source directories, filters their files and maps each accepted file to a
 * destination path, then copies those that changed. Path specs come from a build environment or
 * are added by hand, and each carries its own prefix, include/exclude globs and optional output
 * settings for model resources. getResourceMap walks every spec, checks each file against the
 * global globs, the spec's globs and the build environment's filter, and builds a
 * destination-to-source map while recording watched sources. mergeResources copies from that map.
 * Both need setDestination and loadBuildEnvironment or loadBuildEnvironmentModel to run first,
 * because _dest and _filter are read for every file.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.CopyMode;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.FilterChain;
import com.sencha.util.filters.RegexFilter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ResourceManager {    

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Ordered list of path specs; both load methods clear and refill it, so specs added by hand
     * before a load are dropped.
     */
    private List<ResourcePathSpec> _paths = new ArrayList<ResourcePathSpec>();
    /**
     * Canonical destination root that every target is built under, unless a model spec supplies an
     * output base.
     */
    private String _dest;
    /**
     * Global globs, comma-split by addExcludes and turned into regexes as they are, so they are
     * matched against full canonical file paths, not paths relative to a spec's input directory.
     */
    private List<String> _excludes = new ArrayList<String>();
    private List<String> _includes = new ArrayList<String>();
    /**
     * Grows with every accepted source across calls to getResourceMap and is never cleared.
     */
    private Set<String> _watchResources = new HashSet<String>();
    /**
     * Filter from the build environment, applied to every file on top of the glob filters.
     */
    private Filter<String> _filter;

    public static class ResourcePathSpec {

        private String _inputPath;
        private String _prefix;
        private List<String> _excludes = new ArrayList<String>();
        private List<String> _includes = new ArrayList<String>();
        private boolean _isJsonResource = false;
        private CopyMode _mode;
        private String _outputName;
        private Map<String, Object> _outputs;
        private String _outputBase;

        public ResourcePathSpec(String path) {
            this(path, null);
        }

        public ResourcePathSpec(String path, String prefix) {
            // Canonicalized so relative paths and spec regexes line up with the canonical file
            // paths produced in getResourceMap.
            _inputPath = PathUtil.getCanonicalPath(path);
            _prefix = prefix;
        }

        public String getInputPath() {
            return _inputPath;
        }

        public String getPrefix() {
            return _prefix;
        }

        public List<String> getIncludes() {
            return _includes;
        }

        public List<String> getExcludes() {
            return _excludes;
        }

        private List<String> normalizeFilters(List<String> filters) {
            return CollectionUtil.wrap(filters).transform(new Func<String, String>() {

                public String map(String i) {
                    return RegexUtil.globToRegexText(PathUtil.join(ResourcePathSpec.this.getInputPath(), i));
                }
            });
        }

        public List<String> getRegexIncludes() {
            return normalizeFilters(getIncludes());
        }

        public List<String> getRegexExcludes() {
            return normalizeFilters(getExcludes());
        }

        public boolean hasExcludes() {
            return _excludes.size() > 0;
        }

        public boolean hasIncludes() {
            return _includes.size() > 0;
        }

        public void setPrefix(String prefix) {
            this._prefix = prefix;
        }

        public boolean isJsonResource() {
            return _isJsonResource;
        }

        public void setIsJsonResource(boolean isjson) {
            this._isJsonResource = isjson;
        }

        public CopyMode getMode() {
            return _mode;
        }

        public void setMode(CopyMode mode) {
            _mode = mode;
        }

        public String getOutputName() {
            return _outputName;
        }

        public void setOutputName(String outputName) {
            _outputName = outputName;
        }

        public Map<String, Object> getOutputs() {
            return _outputs;
        }

        public void setOutputs(Map<String, Object> outputs) {
            _outputs = outputs;
        }

        public String getOutputBase() {
            return _outputBase;
        }

        public void setOutputBase(String outputBase) {
            _outputBase = outputBase;
        }
    }

    public void addResourcePath(String path) {
        addResourcePath(new ResourcePathSpec(path));
    }

    public void addResourcePath(String path, String prefix) {
        addResourcePath(new ResourcePathSpec(path, prefix));
    }

    public void addResourcePath(ResourcePathSpec spec) {
        _paths.add(spec);
    }

    public void setDestination(String dest) {
        _dest = PathUtil.getCanonicalPath(dest);
    }

    /**
     * A value such as "a,b" adds two globs; repeated calls append rather than replace.
     */
    public void addExcludes(String excludeGlob) {
        Collections.addAll(_excludes, StringUtil.split(excludeGlob, ","));
    }

    public void addIncludes(String includeGlob) {
        Collections.addAll(_includes, StringUtil.split(includeGlob, ","));
    }

    public boolean hasExcludes() {
        return _excludes.size() > 0;
    }

    public boolean hasIncludes() {
        return _includes.size() > 0;
    }

    private List<String> globsToRegex(List<String> globs) {
        List<String> regexes = new ArrayList<String>();
        for (String glob : globs) {
            regexes.add(RegexUtil.globToRegexText(glob));
        }
        return regexes;
    }

    /**
     * Includes become an inclusive regex filter and excludes an exclusive one; an empty list
     * contributes no filter.
     */
    private List<Filter> getFilters() {
        List<Filter> filters = new ArrayList<Filter>();
        if (hasIncludes()) {
            filters.add(new RegexFilter(globsToRegex(_includes)).setInclusive(true));
        }
        if (hasExcludes()) {
            filters.add(new RegexFilter(globsToRegex(_excludes)).setInclusive(false));
        }
        return filters;
    }

    /**
     * Puts the global filters first, then this spec's own include and exclude filters, all in one
     * inclusive chain.
     */
    private Filter getFilter(ResourcePathSpec spec) {
        List<Filter> filters = new ArrayList<Filter>();
        filters.addAll(getFilters());
        if (spec.hasIncludes()) {
            filters.add(new RegexFilter(spec.getRegexIncludes()).setInclusive(true));
        }

        if (spec.hasExcludes()) {
            filters.add(new RegexFilter(spec.getRegexExcludes()).setInclusive(false));
        }
        return new FilterChain(filters).setInclusive(true);
    }

    /**
     * Destination paths are the keys, so if two specs map files to the same target, the spec later
     * in _paths overwrites the earlier source.
     */
    public Map<String, String> getResourceMap() {
        Map<String, String> pathMap = new HashMap<String, String>();
        for (ResourcePathSpec spec : _paths) {
            String src = spec.getInputPath();
            String prefix = spec.getPrefix();
            String dest = _dest;
            // A prefix nests output in a subfolder, e.g. destination /build/res with prefix pkgA
            // gives /build/res/pkgA.
            if (!StringUtil.isNullOrEmpty(prefix)) {
                dest = PathUtil.join(dest, prefix);
            }

            Filter filter = getFilter(spec);
            src = PathUtil.normalizePath(src);
            dest = PathUtil.normalizePath(dest);
            // Collects every file under the source; all filtering happens afterwards on canonical
            // paths.
            List<File> allFiles = FileUtil.getAllFiles(src,new FileFilter(){
                public boolean accept(File pathname){
                    return true;
                }
            });
            for (File file : allFiles) {
                String absPath = PathUtil.getCanonicalPath(file);
                String target = dest;
                // A file is kept only if both the spec's filter chain and the build environment
                // filter accept it.
                if (filter.isIncluded(absPath) && _filter.isIncluded(absPath)) {
                    // Path below the spec root, later appended to the chosen target directory.
                    String subPath = PathUtil.getRelativePath(src,absPath);
                    if (spec.isJsonResource()) {
                        subPath = PathUtil.removeSpecialDirNames(subPath);
                        Map<String, Object> outputs = spec.getOutputs();
                        String name = spec.getOutputName();
                       if (_logger.isTraceEnabled()){
                    	   _logger.trace("Detected resource values: {} : {}", name, JsonUtil.toJson(outputs));
                       }
                        if (name != null && outputs != null) {
                            // An output name that is missing from outputs falls back to "path",
                            // e.g. name "shared" with outputs holding only "path" looks up "path".
                            if (name != null && !outputs.containsKey(name)
                                    && !"path".equals(name)) {
                                name = "path";
                            }

                            // The target moves to the output base only when both the output key
                            // and the base are present; otherwise it stays the prefixed
                            // destination. With base /out, outputs.path "resources" and prefix
                            // pkgA, the target is /out/resources/pkgA.
                            if (outputs.containsKey(name)
                                    && spec.getOutputBase() != null) {
                                target = PathUtil.join(spec.getOutputBase(), (String) outputs.get(name));
                                if (!StringUtil.isNullOrEmpty(prefix)) {
                                    target = PathUtil.join(target, prefix);
                                }
                            }
                        }
                        if (_logger.isDebugEnabled()){
                        	_logger.debug("copying model resource {} to {}", absPath, new File(target, subPath));
                        }
                    }

                    String newDest = com.sencha.util.PathUtil.join(target, subPath);
                    pathMap.put(newDest, absPath);

                    // Records every accepted source so getWatchPaths can report what to watch for
                    // changes.
                    _watchResources.add(absPath);
                }
            }
        }
        return pathMap;
    }

    /**
     * Rebuilds the map on each call and copies only files that are new or changed; sources missing
     * on disk are skipped.
     */
    public void mergeResources() {
        Map<String, String> pathMap = getResourceMap();
        int fileCount = 0;
        _logger.info("merging {} input resources into {}", pathMap.size(), _dest);
        for (Map.Entry<String, String> paths : pathMap.entrySet()) {
            String dest = paths.getKey();
            String src = paths.getValue();
            File destFile = new File(dest);
            File srcFile = new File(src);

            if (srcFile.exists()) {
                // A differing timestamp or size triggers a copy; content is not compared, so an
                // edit that keeps both the same goes unnoticed.
                if (!destFile.exists()
                        || srcFile.lastModified() != destFile.lastModified()
                        || srcFile.length() != destFile.length()) {

                    _logger.debug("copying resource {} to {}", src, dest);
                    PathUtil.ensurePathExists(PathUtil.getCanonicalPath(destFile));
                    FileUtil.copy(srcFile, destFile);
                    // Matching the source timestamp makes the next merge see equal times and skip
                    // the unchanged file.
                    destFile.setLastModified(srcFile.lastModified());
                    fileCount++;
                }
            }
        }
        _logger.info("merged {} resources into {}", fileCount, _dest);
    }

    /**
     * Takes the full path list and file filter from the build environment, replacing any earlier
     * paths.
     */
    public void loadBuildEnvironment(BuildEnvironment be) {
        _paths.clear();
        _paths.addAll(be.getAllResourcePaths());
        _filter = be.getFileFilter();
    }

    /**
     * Like loadBuildEnvironment, but takes the paths the build environment derives from its model.
     */
    public void loadBuildEnvironmentModel(BuildEnvironment be) {
        _paths.clear();
        _paths.addAll(be.getResourcePathsFromModel());
        _filter = be.getFileFilter();
    }

    public List<String> getPaths() {
        return CollectionUtil.wrap(_paths).transform(new Func<ResourcePathSpec, String>() {

            public String map(ResourcePathSpec i) {
                return i.getInputPath();
            }
        });
    }

    /**
     * Returns the internal set itself, so callers see sources added by later calls to
     * getResourceMap.
     */
    public Collection<String> getWatchPaths() {
        return _watchResources;
    }
}
