/*
 * Handles three operations for an app build: the page model as JSON, a full microloader manifest,
 * or the microloader script text. execute builds a page model chosen by the bootstrap and slicer
 * flags. For a manifest it merges that model with the app manifest, strips excluded keys, and adds
 * tags, a checksum, relative resource paths and optionally a rebuilt js list before serializing.
 * Microloader path, boot path and mode settings go straight to the shared AppJsonBuilder, so they
 * must be set before execute runs. The result goes to writeContent, and a JSONP copy is also
 * written when a callback name is set.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.app.AppManifest;
import com.sencha.tools.inspector.InspectorConnector;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class MicroloadCommand extends BaseAppOutputCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * When true, the page model is built for bootstrap or slicer use, and the classes, loadOrder
     * and paths keys survive manifest filtering.
     */
    private boolean _bootstrap = false;
    /**
     * Read only when _bootstrap is true, where it selects the slicer page model over the plain
     * bootstrap model.
     */
    private boolean _slicerPage = false;
    private Operation _operation = Operation.Json;
    /**
     * Decides whether Microloader output is run through the compile context's preprocessor.
     */
    private boolean _preprocess = true;
    private boolean _fashion = false;
    /**
     * Used together with _basePath to rebase the manifest page model's relative paths; if either
     * is null or empty, no rebasing happens.
     */
    private String _resourcePath;
    /**
     * Root keys removed from the manifest after the built-in filters have run; setExclude only
     * ever appends to this list.
     */
    private List<String> _manifestExcludes = new ArrayList<>();
    private boolean _loadAllJsResources = false;
    private boolean _excludeBundle = false;
    /**
     * Callback name for the extra JSONP file; when null or empty, only the plain output is
     * written.
     */
    private String _jsonp = null;

    public MicroloadCommand(CompileCommands commands) {
        super(commands);
    }

    @Doc("enables / disables bootstrap json generation")
    public void setBootstrap(boolean enable) {
        _bootstrap = enable;
    }

    public boolean getBootstrap() {
        return _bootstrap;
    }
    
    public boolean getSlicerPage() {
        return _slicerPage;
    }

    @Doc("Enables generation of a slicer page's bootstrap.json content")
    public void setSlicerPage(boolean slicerPage) {
        _slicerPage = slicerPage;
    }

    @Doc("the path to the microloader to embed")
    public void setMicroloaderPath(String path) {
        getAppJsonBuilder().setMicroloaderPath(path);
    }

    @Doc("the path to the boot loader file")
    public void setBootPath(String path) {
        getAppJsonBuilder().setBootPath(path);
    }

    @Doc("Set the resource load behavior of the microloader")
    public void setMode(PageModel.MicroloadMode mode) {
        getAppJsonBuilder().setMicroloaderMode(mode);
    }

    @Required
    @Doc("Sets the microload operation to perform")
    public void setOperation(Operation op) {
        _operation = op;
    }

    public Operation getOperation() {
        return _operation;
    }
    
    public void setResourcePath(String resourcePath) {
        _resourcePath = resourcePath;
    }
    
    public String getResourcePath() {
        return _resourcePath;
    }

    public boolean getPreprocess() {
        return _preprocess;
    }

    @Doc("Enables / disables preprocessing microloader content. (default: enabled)")
    public void setPreprocess(boolean preprocess) {
        _preprocess = preprocess;
    }

    @Doc("Excludes root properties from the generated manifest json object. (command separated list)")
    public void setExclude(String excludes) {
        // Splits on commas and appends, so repeated calls add up; "foo,bar" adds foo and bar.
        Collections.addAll(_manifestExcludes, StringUtil.split(excludes, ","));
    }
    
    @Private
    @Doc("Include fashion tags on manifest")    
    public void setFashion(boolean enable){
        _fashion = enable;
    }

    public boolean getLoadAllJsResources() {
        return _loadAllJsResources;
    }

    @Private
    @Doc("Replaces the js array with a generated list for all loadOrder resources.")
    public void setLoadAllJsResources(boolean loadAllJsResources) {
        _loadAllJsResources = loadAllJsResources;
    }

    public boolean getExcludeBundle() {
        return _excludeBundle;
    }

    @Private
    @Doc("When loading all js resources, this option will exclude bundle js resources.")
    public void setExcludeBundle(boolean excludeBundle) {
        _excludeBundle = excludeBundle;
    }

    public void execute() {
        AppJsonBuilder appJsonBuilder = getAppJsonBuilder();
        BuildEnvironment be = appJsonBuilder.getBuildEnvironment();
        Operation op = getOperation();
        String content = null;
        switch (op) {
            case Json:
                PageModel outModel = getOutputPageModel();
                content = outModel.toJson();
                break;
            case Manifest:
                outModel = getOutputPageModel();
                AppManifest manifest = getAppManifest(be);   
                // Paths are rebased only when both a resource path and a base path are present.
                if (!StringUtil.isNullOrEmpty(_resourcePath) 
                        && !StringUtil.isNullOrEmpty(_basePath)) {
                    outModel.adjustRelativePaths(_basePath, _resourcePath);
                }
                // Inspector preparation happens only in bootstrap mode, and only when the
                // connector reports itself enabled.
                if (getBootstrap() && InspectorConnector.isEnabled()) {
                    InspectorConnector.getInstance().prepareManifest(outModel);
                }
                Map<String, Object> outMap = buildOutputManifest(outModel, manifest, be);
                if (_fashion){
                    // Reuses an existing tags list or creates one, then adds "fashion" at most
                    // once, so a list that already holds it is left as is.
                    List<String> tags = (List)outMap.get("tags");
                    if (tags == null){
                        outMap.put("tags", tags = new ArrayList<>());
                    }
                    if (!tags.contains("fashion")) {
                        tags.add("fashion");
                    }
                }
                // The checksum covers the manifest as it stands here. The hash key itself, the
                // resources map and the js rewrite are all added afterwards and do not feed into
                // it.
                String json = JsonUtil.toJson(outMap);
                String hash = StringUtil.createChecksum(json);
                outMap.put("hash", hash);
                // Each resource path is canonicalized, made relative to _basePath, switched to
                // forward slashes and stripped of a trailing slash. A path equal to the base comes
                // out as "" and becomes ".". The build environment's map is updated in place
                // before it is attached.
                Map<String, String> resPaths = getBuildEnvironment().getResourceOutputPaths();
                if (resPaths != null) {
                    for (String key : resPaths.keySet()) {
                        String value = resPaths.get(key);
                        String actual = PathUtil.getCanonicalPath(value);
                        String relative = PathUtil.getRelativePath(_basePath, actual);
                        relative = PathUtil.convertPathCharsToUnix(relative);
                        if (relative.endsWith("/")) {
                            relative = relative.substring(0, relative.length() - 1);
                        }
                        if (relative.isEmpty()) {
                            relative = ".";
                        }
                        resPaths.put(key, relative);
                    }
                    outMap.put("resources", resPaths);
                }
                if (getLoadAllJsResources()) {
                    addAllJsResources(outMap);
                }
                // Serialized again so the output reflects the hash, resources and js changes made
                // after the checksum.
                content = JsonUtil.toJson(outMap, false);
                String jsonpFunc = getJsonp();
                if (!StringUtil.isNullOrEmpty(jsonpFunc)) {
                    // The JSONP copy sits beside the main output with "p" appended to its path, so
                    // bootstrap.json gets bootstrap.jsonp, holding callback(content);.
                    String outputPath = getOutputPath() + "p";
                    FileUtil.writeFile(outputPath, jsonpFunc + '(' + content + ");");
                }
                break;
            case Microloader:
                // The script is the microloader file, preceded by the boot loader file and a
                // newline when a boot path is set.
                content = FileUtil.readFile(appJsonBuilder.getMicroloaderPath());
                if (!StringUtil.isNullOrEmpty(appJsonBuilder.getBootPath())) {
                    content = StringUtil.join(new String[]{FileUtil.readFile(appJsonBuilder.getBootPath()), content}, StringUtil.NewLine);
                }            
                if (_preprocess) {
                    content = getCompileCommands().getContext().getPreprocessor().preprocessJsSource(content);
                }
                break;
        }        
        writeContent(content);
    }
    
    /**
     * Rewrites outMap's js array from loadOrder and then removes loadOrder. Nothing changes when
     * loadOrder is absent. Each load order item is reduced to a map holding only its path.
     */
    private void addAllJsResources(Map outMap) {
        Object loadOrder = outMap.get("loadOrder");
        if (loadOrder != null) {
            List loadOrderList = (List)loadOrder;
            List<Map> newJsArray = new ArrayList<>();
            List<Map> loadOrderJsArray = new ArrayList<>();
            List currJsArray = (List)outMap.get("js");
            boolean jsFound = false;
            int insertIndex = -1;
            int idx = 0;
            Set<String> bundle = new LinkedHashSet<>();
            for (Object loItem : loadOrderList) {
                Map item = (Map)loItem;
                Map newItem = new LinkedHashMap<>();
                newItem.put("path", item.get("path"));
                loadOrderJsArray.add(newItem);
            }
            // With no js array, or an empty one, the reduced load order list becomes the js array
            // as it is.
            if (currJsArray != null && currJsArray.size() > 0) {
                for (Object elem : currJsArray) {
                    Map elemMap = (Map)elem;
                    // Entries with a bundle key, or every entry when _excludeBundle is set, are
                    // dropped and their canonical paths recorded. insertIndex marks where the
                    // first dropped entry stood.
                    if (elemMap.get("bundle") != null || _excludeBundle) {
                        if (!jsFound) {
                            jsFound = true;
                            insertIndex = idx;
                        }
                        String elemPath = (String)elemMap.get("path");
                        String fullPath = PathUtil.getCanonicalPath(new File(_basePath, elemPath));
                        bundle.add(fullPath);
                    } else {
                        newJsArray.add(elemMap);
                    }
                    idx++;
                }
                // Load order entries whose files exist are spliced in at insertIndex. For js [a,
                // B(bundle), c] and load order [x, y], insertIndex is 1 and the result is [a, x,
                // y, c]. With _excludeBundle set, entries resolving to a dropped file are skipped.
                if (insertIndex > -1) {
                    for (Map m : loadOrderJsArray) {
                        String path = (String)m.get("path");
                        String fullPath = PathUtil.getCanonicalPath(new File(_basePath, path));
                        if (PathUtil.exists(fullPath)) {
                            if (!(bundle.contains(fullPath) && _excludeBundle)) {
                                newJsArray.add(insertIndex, m);
                                insertIndex++;
                            }
                        }
                    }
                } else {
                    // With nothing dropped, all load order entries are appended after the existing
                    // js entries, without the existence check.
                    newJsArray.addAll(loadOrderJsArray);
                }
            } else {
                newJsArray = loadOrderJsArray;
            }
            outMap.put("js", newJsArray);
            outMap.remove("loadOrder");
        }
    }

    /**
     * Starts from the full app manifest and removes the bootstrap and package key lists. The
     * classes, loadOrder and paths keys are also removed unless in bootstrap mode.
     */
    private Map<String, Object> buildOutputManifest(PageModel model, AppManifest manifest, BuildEnvironment be) {
        Map<String, Object> output = AppManifest.produceFullAppManifest(model, manifest, be.mustGetAppOrPackageEnvironment());
        JsonObjectHelper helper = new JsonObjectHelper();
        List<String> filters = new ArrayList<>();
        Collections.addAll(filters, AppJsonBootstrapExcludes);
        
        Collections.addAll(filters, PackageJsonExcludes);
        if (!getBootstrap()) {            
            Collections.addAll(filters, AppJsonFullExcludes);
        }
        output = helper.exclude(output, filters);
        
        if (output.containsKey("packages")) {
            Map<String, Object> packages = (Map) output.get("packages");
            // Package entries are filtered with the same list minus requires, css and js, so a
            // package map never loses those three keys.
            filters.remove("requires");
            filters.remove("css");
            filters.remove("js");
            for (Object o : packages.values()) {
                if (o instanceof Map) {
                    Map<String, Object> map = (Map) o;
                    helper.exclude(map, filters);
                }
            }
        }
        
        // User excludes run before profile and appCacheEnabled are set, so excluding either of
        // those keys has no effect here.
        for (String key : _manifestExcludes) {
            output.remove(key);
        }
        if (be.hasConfigProperty("build.id")) {
            // profile is always present: build.id when configured, otherwise an empty string.
            output.put("profile", be.getConfigProperty("build.id"));
        } else {
            output.put("profile", "");
        }
        if (be.hasConfigProperty("app.output.appCache.enable")) {
            // Boolean.valueOf gives true only for "true", ignoring case; any other text becomes
            // false.
            output.put("appCacheEnabled", Boolean.valueOf(be.getConfigProperty("app.output.appCache.enable")));
        }
        return output;
    }

    private PageModel getOutputPageModel() {
        String outDir = StringUtil.defaultString(getBasePath(), getOutputDirectory());
        return getOutputPageModel(outDir);
    }

    private PageModel getOutputPageModel(String outputDirectory) {
        AppJsonBuilder appJsonBuilder = getAppJsonBuilder();
        PageModelBuilder modelBuilder = appJsonBuilder.getBuilder();
        PageModel outModel;
        // Bootstrap and slicer models are built against the given directory. The plain output
        // model ignores it.
        if (getBootstrap()) {
            if (getSlicerPage()) {
                outModel = modelBuilder.buildSlicerPageModel(outputDirectory, getCompileCommands().getContext());
            } else {
                outModel = modelBuilder.buildBootstrapPageModel(outputDirectory, getCompileCommands().getContext());
            }
        } else {
            outModel = modelBuilder.buildOutputPageModel();
        }
        return outModel;
    }

    public String getJsonp() {
        return _jsonp;
    }

    @Doc("indicates that manifest data should be generated in jsonP format")
    public void setJsonp(String jsonp) {
        _jsonp = jsonp;
    }
    
    public static enum Operation {
        @Doc("Loads the microloader json manifest for output")
        Json,
        @Doc("Constructs a complete microloader manifest with package and loader metadata for output")
        Manifest,
        @Doc("Loads the specified microloader js code for output")
        Microloader,
        @Doc("Generates the output markup")
        Page
    }
  
    /**
     * Removed only when not in bootstrap mode.
     */
    private final static String[] AppJsonFullExcludes = new String[]{
        "classes",
        "loadOrder", "paths"
    };

    /**
     * Always removed from the manifest root; requires is later kept inside package entries.
     */
    private final static String[] AppJsonBootstrapExcludes = new String[]{
        "properties",
        "builds",
        "themes",
        "locales",
        "resources",
        "requires",
        "extras",
        "production",
        "development",
        "testing",
        "classpath",
        "overrides",
        "slicer",
        "outputDir",
        "manifest",
        "sass",
        "cordova",
        "phonegap",
        "output",
        "bootstrap",
        "compressor",
        "classic",
        "modern"
    };
        
    /**
     * Removed both at the manifest root and inside every package entry.
     */
    private final static String[] PackageJsonExcludes = {
        "signatures",
        "locker",
        "seal",
        "architect"
    };
}
