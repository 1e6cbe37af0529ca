package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of a page model (app.json, package.json) that names a path. Relative paths are
 * resolved against the directory of the model's JSON file, once a model is attached.
 */
public class BasePageModelElement {

    @SerializedName("path")
    protected String _path;

    /**
     * Runtime state only: the resolved path, the owning model and the conversion flag are never
     * read from or written to JSON.
     */
    protected transient String _canonicalPath;
    protected transient boolean _useCanonicalPathForConversion;
    private transient BasePageModel _basePageModel;

    public String getPath() {
        return _path;
    }

    /**
     * Resolved on first use against the owning model and kept; null while no path or no model is
     * set.
     */
    public String getCanonicalPath() {
        // Once computed, the value is kept. Later changes to the path or the model do not refresh
        // it. While no model is set it stays null and is retried on the next call.
        if (_canonicalPath == null && _path != null && _basePageModel != null) {
            _canonicalPath = _basePageModel.getCanonicalResourcePath(_path);
        }
        return _canonicalPath;
    }

    public BasePageModel getBasePageModel() {
        return _basePageModel;
    }

    public void setBasePageModel(BasePageModel model) {
        _basePageModel = model;
    }

    /**
     * Attaches the element to a model. Without force an element that already has a model keeps
     * it, so entries taken over from another model still resolve against their own file.
     */
    public void setPageModel(BasePageModel model, boolean force) {
        // Forcing a new model leaves an already resolved canonical path as it was.
        if (force || _basePageModel == null) {
            _basePageModel = model;
        }
    }

    public boolean useCanonicalPathForConversion() {
        return _useCanonicalPathForConversion;
    }

    public void setUseCanonicalPathForConversion(boolean use) {
        _useCanonicalPathForConversion = use;
    }
}
