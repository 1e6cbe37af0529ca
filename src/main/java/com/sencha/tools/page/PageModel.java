/*
 * Holds a page build model read from JSON: js and css resources, resource copy elements, named
 * platform sub-models, app cache and slicer settings. loadModelFromFile turns bare strings in
 * "resources" and "extras" into resource elements before deserializing, and records the file's
 * path. applyMixin and loadMixin merge a named base model, a sibling platform or a JSON file
 * beside this one, ahead of this model's own js and css, then recurse into the platforms.
 * getOutputModel and adjustRelativePaths produce the trimmed, path-rewritten model, and toJson
 * serializes it. The transient fields carry runtime state only.
 */
package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public class PageModel extends BasePageModel {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The index HTML path is resolved through getCanonicalResourcePath, so the page location
     * follows the same resolution as other resources.
     */
    public String getPagePath() {
        return getCanonicalResourcePath(getIndexHtmlPath());
    }

    public String getPageDirectory() {
        return PathUtil.getCanonicalPath(new File(getPagePath()).getParentFile());
    }

    public void addRequirement(PageModel req) {
        getRequirements().add(req);
    }

    /**
     * notNull drops null arguments, so a null among the varargs never reaches the list.
     */
    public void addRequirements(PageModel... reqs) {
        getRequirements().addAll(CollectionUtil.wrap(reqs).notNull());
    }

    public void addRequirements(Collection<PageModel> reqs) {
        getRequirements().addAll(CollectionUtil.wrap(reqs).notNull());
    }

    /**
     * Returns the live list, so the add methods change it in place.
     */
    public List<PageModel> getRequirements() {
        return _requirements;
    }

    /**
     * Resolves against the page's directory rather than the JSON file's directory.
     */
    public String getCanonicalPageResourcePath(String path) {
        return getModelCanonicalPath(path, getPageDirectory());
    }

    /**
     * Wires children back to this model; platforms only inherit the JSON path here and are
     * initialized later by their own loadMixin(container, config).
     */
    @Override
    public void initialize() {
        super.initialize();

        if(getAppCache() != null) {
            getAppCache().setBasePageModel(this);
            getAppCache().getCanonicalPath(); // result unused; called for its side effects
        }
        if(getSlicerPage() != null) {
            // The slicer needs the JSON path before its own initialize runs.
            getSlicerPage().setJsonPath(getJsonPath());
            getSlicerPage().initialize();
        }

        // Platform models come from the same JSON file, so relative lookups such as their mixin
        // files resolve against its directory.
        for(PageModel pform : getPlatforms().values())
            pform.setJsonPath(getJsonPath());

        for(ResourcesElement elem : getResources())
            elem.setPageModel(this, false);
    }

    /**
     * Top-level entry: with no container, the mixin name can only refer to a file, and neither
     * initialize nor the processed flag is touched.
     */
    public void loadMixin(Configuration config) {
        applyMixin(this, null, config);
    }

    /**
     * Initializes, then merges at most once; the flag stops a platform reached both as another
     * platform's mixin and through the platforms loop from having its base js and css prepended
     * twice.
     */
    public void loadMixin(PageModel container, Configuration config) {
        initialize();
        if(!isMixinProcessed()) {
            applyMixin(this, container, config);
            setMixinProcessed(true);
        }
    }

    /** Returns a model containing only the content needed for the output JSON. */
    public PageModel getOutputModel(){
        // A new instance carries an empty AppCacheManifest, ignore list and maps from its field
        // initializers, so those are set to null explicitly below.
        PageModel output = new PageModel();
        Func<Resource, Resource> outputXform = new Func<Resource, Resource>() {
            @Override
            public Resource map(Resource resource) {
                Resource res = resource.getOutputResource();
                // Empty platform and exclude lists become null in the output.
                if(res.getPlatform() != null && res.getPlatform().isEmpty())
                    res.setPlatform(null);
                if(res.getExclude() != null && res.getExclude().isEmpty())
                    res.setExclude(null);
                return res;
            }
        };

        output.setId(getId());
        output.setJs(CollectionUtil.transform(getJs(), outputXform));
        output.setCss(CollectionUtil.transform(getCss(), outputXform));
        output.setResources(null);
        output.setExtras(null);
        output.setIgnore(null);
        output.setBuildOptions(null);
        output.setPlatforms(null);
        output.setAppCache(null);
        output.setName(null);
        output.setIndexHtmlPath(null);
        output.setArchivePath(null);
        output.setMixin(null);
        output.setHash( getHash() );
        output.setInspector( getInspector() );
        output.setProgressiveConfig( getProgressiveConfig());
        return output;
    }

    public Resource createResource() {
        return new Resource();
    }

    public String toJson() {
        return toJson(false);
    }

    public String toJson(boolean pretty) {
        return JsonUtil.toJson(this, pretty);
    }

    public static PageModel loadModelFromFile(File jsonFile, Configuration config) {
        // Strings are fixed up on the raw map, which is then serialized back to JSON text and
        // parsed into a PageModel.
        Map<String, Object> map = JsonUtil.loadJsonMap(jsonFile, config);
        fixResources(map, "resources");
        fixResources(map, "extras");
        String content = JsonUtil.toJson(map);
        PageModel model = JsonUtil.fromJson(content, PageModel.class);
        model.setJsonPath(PathUtil.getCanonicalPath(jsonFile));
        return model;
    }

    /**
     * Base models are looked up first among the container's platforms, then as a file named by the
     * mixin beside the target's JSON. The base's js and css go in front of the target's: base js
     * [a, b] and target js [c] give [a, b, c]. Base platforms are added only under names the
     * target lacks. A missing mixin is only logged, leaving the target's lists unchanged.
     */
    public static void applyMixin(PageModel target, PageModel container, Configuration config) {
        PageModel base = null;
        String mixName = target.getMixin();
        Map<String, PageModel> platforms = container != null ? container.getPlatforms() : new HashMap<String, PageModel>();

        if(!StringUtil.isNullOrEmpty(mixName)) {
            if(platforms.containsKey(mixName)) {
                base = platforms.get(mixName);
                // A sibling platform is resolved with the same container, so its own mixin is
                // merged before it is copied.
                base.loadMixin(container, config);
            }
            else {
                File jsonFile = new File(target.getJsonDirectory(), mixName);
                if(jsonFile.exists()) {
                    base = loadModelFromFile(jsonFile, config);
                    // A file-based base is resolved standalone, so its mixin names cannot refer to
                    // this container's platforms.
                    base.loadMixin(config);
                }
            }

            if(base == null) {
                _logger.error("Failed to locate JSON mixin {}, referenced in file {}", mixName, target.getJsonPath());
            }
            else {
                target.setJs(CollectionUtil.copy(base.getJs()).append(target.getJs()));
                target.setCss(CollectionUtil.copy(base.getCss()).append(target.getCss()));

                for(String name : base.getPlatforms().keySet()) {
                    if(!target.getPlatforms().containsKey(name))
                        target.getPlatforms().put(name, base.getPlatforms().get(name));
                }
            }
        }

        // Runs even when no mixin is named, so each platform can mix in a sibling by name.
        for(PageModel platform : target.getPlatforms().values()) {
            platform.loadMixin(target, config);
        }
    }

    /**
     * Rewrites the path of each local js and css resource and each resource element relative to
     * basePath, joining relative inputs onto resourcePath first, converting to Unix separators and
     * dropping a trailing slash. Returns this for chaining.
     */
    public PageModel adjustRelativePaths(final String basePath, final String resourcePath) {
        Func<String, String> pathFix = new Func<String, String>() {
            @Override
            public String map(String s) {
                String fullPath = PathUtil.isAbsolute(s) ? s : PathUtil.join(resourcePath, s);
                String relPath = PathUtil.getRelativePath(basePath, fullPath);
                relPath = PathUtil.convertPathCharsToUnix(relPath);
                if(relPath.endsWith("/"))
                    relPath = relPath.substring(0, relPath.length() - 1);

                return relPath;
            }
        };

        Func<Resource, Resource> resourceFix = new Func<Resource, Resource>() {
            @Override
            public Resource map(Resource resource) {
                // Remote resources keep their path; resource elements have no such check.
                if(!resource.isRemote()) {
                    // Resources that ask for it are converted from their canonical path instead of
                    // the raw one.
                    String path = resource.useCanonicalPathForConversion() ? resource.getCanonicalPath() : resource.getPath();
                    resource.setPath(pathFix.map(path));
                }
                return resource;
            }
        };

        Func<ResourcesElement, ResourcesElement> resourceElementFix = new Func<ResourcesElement, ResourcesElement>() {
            @Override
            public ResourcesElement map(ResourcesElement resource) {
                String path = resource.useCanonicalPathForConversion() ? resource.getCanonicalPath() : resource.getPath();
                resource.setPath(pathFix.map(path));
                return resource;
            }
        };

        setJs(CollectionUtil.wrap(getJs()).transform(resourceFix));
        setCss(CollectionUtil.wrap(getCss()).transform(resourceFix));
        setResources(CollectionUtil.wrap(getResources()).transform(resourceElementFix));

        return this;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public UUID getId() {
        return _id;
    }

    public void setId(UUID id) {
        this._id = id;
    }

    public String getIndexHtmlPath() {
        return _indexHtmlPath;
    }

    public void setIndexHtmlPath(String indexHtmlPath) {
        this._indexHtmlPath = indexHtmlPath;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }

    public String getPlatform() {
        return _platform;
    }

    public void setPlatform(String platform) {
        this._platform = platform;
    }

    public String getArchivePath() {
        return _archivePath;
    }

    public void setArchivePath(String archivePath) {
        this._archivePath = archivePath;
    }

    public String getMixin() {
        return _mixin;
    }

    public void setMixin(String mixin) {
        this._mixin = mixin;
    }

    public String getPackageName() {
        return _packageName;
    }

    public void setPackageName(String packageName) {
        this._packageName = packageName;
    }

    public AppCacheManifest getAppCache() {
        return _appCache;
    }

    public void setAppCache(AppCacheManifest appCache) {
        this._appCache = appCache;
    }

    public List<String> getIgnore() {
        return _ignore;
    }

    public void setIgnore(List<String> ignore) {
        this._ignore = ignore;
    }

    public Map<String, PageModel> getPlatforms() {
        return _platforms;
    }

    public void setPlatforms(Map<String, PageModel> platforms) {
        this._platforms = platforms;
    }

    public Map<String, Object> getBuildOptions() {
        return _buildOptions;
    }

    public void setBuildOptions(Map<String, Object> buildOptions) {
        this._buildOptions = buildOptions;
    }

    /**
     * Each string entry becomes a ResourcesElement with that path, null output and Relative mode;
     * null entries are dropped and other objects kept as they are. For example ["a", {"path":
     * "b"}, null] becomes [element a, {"path": "b"}]. A missing or null key is left alone.
     */
    public static void fixResources(Map<String, Object> model, String name) {
        if(model.get(name) == null)
            return;

        Object cfg = model.get(name);
        if(cfg instanceof List) {
            List<Object> paths = (List<Object>)cfg;
            List<Object> resources = new ArrayList<Object>();
            for(Object obj: paths) {
                if(obj == null)
                    continue;
                if(obj instanceof String) {
                    String path = (String)obj;
                    ResourcesElement elem = new ResourcesElement();
                    elem.setPath(path);
                    elem.setOutput(null);
                    elem.setMode(CopyMode.Relative);
                    resources.add(elem);
                }
                else
                    resources.add(obj);
            }
            model.put(name, resources);
        }
        else {
            // A value that is not a list, such as a single string, is removed rather than wrapped.
            model.remove(name);
        }
    }

    public MicroloadMode getMode() {
        return _mode;
    }

    public void setMode(MicroloadMode mode) {
        this._mode = mode;
    }

    public void setRequirements(List<PageModel> requirements) {
        _requirements = requirements;
    }

    public boolean isMixinProcessed() {
        return _mixinProcessed;
    }

    public void setMixinProcessed(boolean mixinProcessed) {
        this._mixinProcessed = mixinProcessed;
    }

    public SlicerPageModel getSlicerPage() {
        return _slicerPage;
    }

    public void setSlicerPage(SlicerPageModel slicerPage) {
        this._slicerPage = slicerPage;
    }

    /**
     * "compressor" may hold a map, returned as is, or a single value such as a type name, returned
     * as {"type": value}; when it is null, a new empty map is returned.
     */
    public Map<String, Object> getCompressorOptions() {
        Map<String, Object> opts = new HashMap<String, Object>();
        if(_compressorOptions != null) {
            if(_compressorOptions instanceof Map) {
                opts = (Map<String, Object>)_compressorOptions;
            }
            else {
                opts.put("type", _compressorOptions);
            }
        }
        return opts;
    }

    public void setCompressorOptions(Map<String, Object> compressorOptions) {
        this._compressorOptions = compressorOptions;
    }

    public String getHash() {
        return _hash;
    }

    public void setHash(String hash) {
        this._hash = hash;
    }

    public Map<String, Object> getInspector() {
        return _inspector;
    }

    public void setInspector(Map<String, Object> inspector) {
        this._inspector = inspector;
    }

    public boolean isTheme() {
        return _isTheme;
    }

    public void setIsTheme(boolean isTheme) {
        this._isTheme = isTheme;
    }

    public Map<String,Object> getProgressiveConfig() {
        return _progressiveConfig;
    }

    public void setProgressiveConfig(Map<String, Object> progressiveConfig) {
        this._progressiveConfig = progressiveConfig;
    }

    public enum MicroloadMode {
        @Doc("indicates json resources should be loaded in 'development' mode")
        Development,

        @Doc("indicates json resources should be loaded in 'testing' mode")
        Testing,

        @Doc("indicates json resources should be loaded in 'production' mode")
        Production
    }

    /**
     * The SerializedName annotations give the JSON key for each field.
     */
    @SerializedName("name")        private String _name;
    @SerializedName("id")          private UUID _id;
    @SerializedName("indexHtmlPath") private String _indexHtmlPath;
    @SerializedName("url")         private String _url;
    @SerializedName("platform")    private String _platform;
    @SerializedName("archivePath") private String _archivePath;
    @SerializedName("mixin")       private String _mixin;
    @SerializedName("package")     private String _packageName;
    /**
     * Non-null by default, so initialize wires it up unless the JSON sets it to null.
     */
    @SerializedName("appCache")    private AppCacheManifest _appCache = new AppCacheManifest();
    @SerializedName("progressive") private Map<String, Object> _progressiveConfig = null;
    @SerializedName("ignore")      private List<String> _ignore = new ArrayList<String>();
    /**
     * Keyed by platform name; applyMixin also matches mixin names against these keys.
     */
    @SerializedName("platforms")   private Map<String, PageModel> _platforms = new HashMap<String, PageModel>();
    @SerializedName("buildOptions") private Map<String, Object> _buildOptions = new HashMap<String, Object>();
    /**
     * Typed Object because the JSON value may be a map or a single value; see
     * getCompressorOptions.
     */
    @SerializedName("compressor")  private Object _compressorOptions = null;
    @SerializedName("mode")        private MicroloadMode _mode = null;
    @SerializedName("slicer")      private SlicerPageModel _slicerPage;
    @SerializedName("hash")        private String _hash;
    @SerializedName("inspector")   private Map<String, Object> _inspector;

    /**
     * Filled in at runtime through the add methods and not read from JSON.
     */
    private transient List<PageModel> _requirements = new ArrayList<PageModel>();
    /**
     * Set by loadMixin(container, config) after the first merge.
     */
    private transient boolean _mixinProcessed;
    private transient boolean _isTheme;
}
