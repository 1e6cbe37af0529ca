package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.util.Configuration;
import com.sencha.util.RegexUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shared ground of the page model loader and builder: the build environment, the page model being
 * worked on, and the lookups of the sdk, bundle and microloader entries of a resource list.
 */
public class BasePageModelProcessor {

    protected BuildEnvironment _environment;
    /**
     * This class never sets the model, so getPageModel returns null until a subclass does.
     */
    protected PageModel _model;

    public BasePageModelProcessor(BuildEnvironment environment) {
        _environment = environment;
    }

    public PageModel getPageModel() {
        return _model;
    }

    public BuildEnvironment getBuildEnvironment() {
        return _environment;
    }

    public Configuration getConfig() {
        return _environment.getConfig();
    }

    /**
     * The first entry flagged as the framework (sdk) file, or null.
     */
    public Resource locateSdkEntry(List<Resource> resources) {
        // A null list throws NullPointerException, here and in the other lookups.
        for (Resource r : resources) {
            if (r.isSdk()) {
                return r;
            }
        }
        return null;
    }

    /**
     * The first entry flagged as the bundle the app code is built into, or null.
     */
    public Resource locateBundleEntry(List<Resource> resources) {
        for (Resource r : resources) {
            if (r.isBundle()) {
                return r;
            }
        }
        return null;
    }

    /**
     * The first microloader entry, or null.
     */
    public Resource locateMicroloadEntry(List<Resource> resources) {
        for (Resource r : resources) {
            if (r.isMicroloader()) {
                return r;
            }
        }
        return null;
    }

    /**
     * When no entry is flagged as the sdk yet, flags the first local framework file, found by its
     * name (ext*.js, sencha-touch*.js and the like, or the matching .css).
     */
    public void detectSdkEntry(List<Resource> resources) {
        if (locateSdkEntry(resources) != null) {
            return;
        }
        // Matched against the file name only and case-sensitively. "ext-all-debug.js" matches;
        // "myext.js" and "Ext.js" do not.
        Pattern pat = RegexUtil.getInstance().get("^(ext|sencha-touch).*?\\.(js|css)$");
        for (Resource r : resources) {
            // Remote, pathless, microloader and bundle entries are never taken as the sdk.
            if (r.getPath() == null || r.isRemote() || r.isMicroloader() || r.isBundle()) {
                continue;
            }
            if (pat.matcher(new File(r.getPath()).getName()).find()) {
                // Only the first match is flagged.
                r.isSdk(true);
                return;
            }
        }
    }
}
