package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "appCache" block of app.json: the entries of the HTML5 application cache manifest, one list
 * per manifest section.
 */
public class AppCacheManifest extends BasePageModelElement {

    /**
     * The lists start empty, but JSON can set them to null. The generator checks each for null.
     */
    @SerializedName("cache")
    private List<String> _cache = new ArrayList<String>();

    @SerializedName("network")
    private List<String> _network = new ArrayList<String>();

    @SerializedName("fallback")
    private List<String> _fallback = new ArrayList<String>();

    public List<String> getCache() {
        return _cache;
    }

    public List<String> getNetwork() {
        return _network;
    }

    public List<String> getFallback() {
        return _fallback;
    }
}
