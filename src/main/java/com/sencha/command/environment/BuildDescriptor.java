/*
 * Expands a project's JSON config into one descriptor for each combination of build profile, theme
 * and locale. getBuildDescriptors reads the "builds" map and treats each profile, or the whole
 * config when there are none, as a build. For each build it unions the themes and locales from the
 * top-level config, the toolkit section the build names, and the build itself. It then emits the
 * cross product of those sets. Each descriptor holds three strings and a default flag, and
 * getBuildId joins the non-null strings with hyphens.
 */
package com.sencha.command.environment;

import com.sencha.util.CollectionUtil;
import com.sencha.util.Converter;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuildDescriptor {
    public static List<BuildDescriptor> getBuildDescriptors(BuildEnvironment env) {
        return getBuildDescriptors(env.mustGetAppOrPackageEnvironment());
    }

    public static List<BuildDescriptor> getBuildDescriptors(AppOrPackageEnvironment env) {
        return getBuildDescriptors(env.getRawJsonConfig());
    }

    /**
     * When "builds" is absent or empty, a single null name makes the loop run once, and
     * profiles.get(null) then falls back to the whole config. For example, builds
     * {classic:{themes:[a,b]}} plus top-level locales [en,fr] yields four descriptors:
     * classic/a/en, classic/a/fr, classic/b/en and classic/b/fr.
     */
    public static List<BuildDescriptor> getBuildDescriptors(Map<String, Object> jsonConfig) {
        Map<String, Object> empty = new HashMap<String, Object>();
        Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) ObjectUtil
                .defaultObject((Map<String, Map<String, Object>>) jsonConfig.get("builds"), empty);
        List<String> buildNames = new ArrayList<String>(profiles.keySet());
        if (buildNames.isEmpty()) {
            buildNames.add(null);
        }
        List<BuildDescriptor> builds = new ArrayList<BuildDescriptor>();
        for (String name : buildNames) {
            Map<String, Object> build = ObjectUtil.defaultObject(profiles.get(name), jsonConfig);
            String toolkitName = (String) build.get("toolkit");
            // The toolkit section is the top-level entry keyed by the build's "toolkit" value, or
            // an empty map when no such entry exists.
            Map<String, Object> toolkit = ObjectUtil.defaultObject((Map<String, Object>) jsonConfig.get(toolkitName), empty);
            // Argument order sets iteration order: top-level values come first, then toolkit
            // values, then build values. When the build is the config itself, its values are
            // simply seen twice and deduplicated.
            Set<String> themes = getThemes(jsonConfig, toolkit, build);
            Set<String> locales = getLocales(jsonConfig, toolkit, build);
            for (String theme : themes) {
                for (String locale : locales) {
                    BuildDescriptor bd = new BuildDescriptor();
                    // Only named builds read "default"; a missing value, or one whose conversion
                    // yields null, becomes false, and unnamed builds keep the field's false.
                    if (!StringUtil.isNullOrEmpty(name)) {
                        Boolean isDefault = ObjectUtil.defaultObject(Converter.convert(build.get("default"), Boolean.class), false);
                        bd.setDefault(isDefault);
                    }

                    bd.setTheme(theme);
                    bd.setLocale(locale);
                    bd.setBuildName(name);
                    builds.add(bd);
                }
            }
        }

        return builds;
    }

    private static Set<String> getThemes(Map<String, Object>... objects) {
        return getArrays("themes", objects);
    }

    private static Set<String> getLocales(Map<String, Object>... objects) {
        return getArrays("locales", objects);
    }

    /**
     * Unions the lists stored under the key in the given maps, skipping null maps and maps without
     * the key; LinkedHashSet drops duplicates and keeps first-seen order. When nothing is found, a
     * single null entry lets the nested loops still produce one descriptor per build.
     */
    private static Set<String> getArrays(String name, Map<String, Object>... objects) {
        Set<String> names = new LinkedHashSet<String>();
        List<String> empty = new ArrayList<String>();
        for (Map<String, Object> obj : objects) {
            if (obj != null) {
                names.addAll(ObjectUtil.defaultObject((List<String>) obj.get(name), empty));
            }
        }
        if (names.size() == 0) {
            names.add(null);
        }

        return names;
    }

    private String _theme;
    private String _locale;
    private String _buildName;
    private boolean _default;

    public String getLocale() {
        return _locale;
    }

    public void setLocale(String locale) {
        _locale = locale;
    }

    public String getTheme() {
        return _theme;
    }

    public void setTheme(String theme) {
        _theme = theme;
    }

    public String getBuildName() {
        return _buildName;
    }

    public void setBuildName(String buildName) {
        _buildName = buildName;
    }

    public boolean isDefault() {
        return _default;
    }

    public void setDefault(boolean aDefault) {
        _default = aDefault;
    }

    /**
     * Returns the same field as isDefault under a get-style name.
     */
    public boolean getDefault() {
        return _default;
    }

    /**
     * Null parts are left out of the join, so name "classic", theme "triton" and a null locale
     * give "classic-triton". The parts are added through an instance initializer of an anonymous
     * ArrayList subclass.
     */
    public String getBuildId() {
        List<String> parts = new ArrayList<String>() {
            {
                add(_buildName);
                add(_theme);
                add(_locale);
            }
        };

        return CollectionUtil.wrap(parts).notNull().join("-");
    }

}
