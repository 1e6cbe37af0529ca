package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts shared by every page model JSON file: the "js" and "css" resource lists and the
 * "resources" and "extras" copy entries. Relative paths resolve against the directory of the JSON
 * file the model was loaded from.
 */
public class BasePageModel {

    /**
     * The lists start empty, but JSON can set them to null, which initialize allows for.
     */
    @SerializedName("js")
    private List<Resource> _js = new ArrayList<Resource>();

    @SerializedName("css")
    private List<Resource> _css = new ArrayList<Resource>();

    @SerializedName("resources")
    private List<ResourcesElement> _resources = new ArrayList<ResourcesElement>();

    @SerializedName("extras")
    private List<ResourcesElement> _extras = new ArrayList<ResourcesElement>();

    /**
     * The path of the JSON file itself, not of its directory.
     */
    private transient String _jsonPath;

    public List<Resource> getJs() {
        return _js;
    }

    public void setJs(List<Resource> js) {
        _js = js;
    }

    public List<Resource> getCss() {
        return _css;
    }

    public void setCss(List<Resource> css) {
        _css = css;
    }

    public List<ResourcesElement> getResources() {
        return _resources;
    }

    public void setResources(List<ResourcesElement> resources) {
        _resources = resources;
    }

    public void setExtras(List<ResourcesElement> extras) {
        _extras = extras;
    }

    public String getJsonPath() {
        return _jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        _jsonPath = jsonPath;
    }

    /**
     * The directory holding the JSON file, or null for a model made in code.
     */
    public String getJsonDirectory() {
        // With no JSON path, relative resource paths canonicalize against the current directory.
        if (_jsonPath == null) {
            return null;
        }
        return PathUtil.getCanonicalPath(new File(_jsonPath).getParentFile());
    }

    public String getCanonicalResourcePath(String path) {
        return getModelCanonicalPath(path, getJsonDirectory());
    }

    /**
     * Absolute paths and URLs are kept as they are (absolute ones canonicalized); relative paths
     * are joined to baseDir, or to the current directory when there is none.
     */
    public String getModelCanonicalPath(String path, String baseDir) {
        if (path == null) {
            return null;
        }
        // URLs and "file:" paths come back exactly as given, not canonicalized.
        if (PathUtil.isRemote(path) || path.startsWith("file:")) {
            return path;
        }
        // With baseDir "/work/app", "resources/app.css" becomes "/work/app/resources/app.css".
        if (PathUtil.isAbsolute(path) || baseDir == null) {
            return PathUtil.getCanonicalPath(path);
        }
        return PathUtil.getCanonicalPath(new File(baseDir, path));
    }

    /**
     * Attaches the js and css entries to this model, keeping any model an entry already has.
     */
    public void initialize() {
        // Only js and css entries are attached; "resources" and "extras" entries are not.
        if (_js != null) {
            for (Resource r : _js) {
                r.setPageModel(this, false);
            }
        }
        if (_css != null) {
            for (Resource r : _css) {
                r.setPageModel(this, false);
            }
        }
    }
}
