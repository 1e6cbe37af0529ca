package com.sencha.tools.upgrade;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Makes a package.json readable by npm: the Cmd descriptor moves under a "sencha" root (which
 * BuildEnvironment and the package model unwrap), and npm's own fields (name, version,
 * description, license) are copied to the top.
 */
public class NpmCompatTransform {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static final String[] NPM_FIELDS = { "name", "version", "description", "license" };

    /**
     * Returns true when package.json was rewritten; false when there is none or it already has a
     * "sencha" root.
     */
    public boolean transform(BuildEnvironment env) {
        File pkgJson = env.getFile("package.json");
        if (!pkgJson.isFile()) {
            return false;
        }
        Map<String, Object> descriptor = JsonUtil.loadJsonMap(pkgJson);
        // An existing "sencha" root means the file is already wrapped; rewriting it would nest the
        // descriptor a second time.
        if (descriptor.containsKey("sencha")) {
            return false;
        }
        // Insertion order is kept, so the written file lists the npm fields first, in NPM_FIELDS
        // order, and "sencha" last.
        Map<String, Object> npm = new LinkedHashMap<String, Object>();
        for (String field : NPM_FIELDS) {
            if (descriptor.containsKey(field)) {
                npm.put(field, descriptor.get(field));
            }
        }
        // The whole descriptor goes under "sencha", including the copied fields, so the Cmd side
        // loses nothing.
        npm.put("sencha", descriptor);
        _logger.info("Updating {} for npm", pkgJson);
        FileUtil.writeFile(pkgJson, JsonUtil.toJsonPretty(npm));
        return true;
    }
}
