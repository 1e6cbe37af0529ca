/*
 * Holds a list of build descriptors and indexes them by theme, locale, build name and build id, so
 * callers can ask for the distinct values of each. The indexes are built once in the constructor,
 * so later changes to the list or its descriptors are not reflected. The static getBuildSet
 * factories run BuildDescriptor.getBuildDescriptors on an environment or a raw config map and wrap
 * the result.
 */
package com.sencha.command.environment;

import com.sencha.util.CollectionUtil;
import com.sencha.util.functional.Func;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BuildDescriptorSet {
    private List<BuildDescriptor> _descriptors;
    private Map<String, ? extends Collection<BuildDescriptor>> _themes;
    private Map<String, ? extends Collection<BuildDescriptor>> _locales;
    private Map<String, ? extends Collection<BuildDescriptor>> _buildNames;
    private Map<String, ? extends Collection<BuildDescriptor>> _buildIds;

    /**
     * The list is stored as given, not copied, and getBuilds returns that same list.
     */
    public BuildDescriptorSet(List<BuildDescriptor> descriptors) {
        _descriptors = descriptors;
        load();
    }

    /**
     * Each index maps a key value to the descriptors that share it. The null keys are then
     * dropped, because getBuildDescriptors uses null for an absent build name, theme or locale. As
     * a result, the name lists contain only real values. For example, a config without any locales
     * gives an empty getLocaleNames.
     */
    private void load() {
        _themes = CollectionUtil.wrap(_descriptors).index(new Func<BuildDescriptor, String>() {
            public String map(BuildDescriptor buildDescriptor) {
                return buildDescriptor.getTheme();
            }
        });

        _locales = CollectionUtil.wrap(_descriptors).index(new Func<BuildDescriptor, String>() {
            public String map(BuildDescriptor buildDescriptor) {
                return buildDescriptor.getLocale();
            }
        });

        _buildNames = CollectionUtil.wrap(_descriptors).index(new Func<BuildDescriptor, String>() {
            public String map(BuildDescriptor buildDescriptor) {
                return buildDescriptor.getBuildName();
            }
        });

        _buildIds = CollectionUtil.wrap(_descriptors).index(new Func<BuildDescriptor, String>() {
            public String map(BuildDescriptor buildDescriptor) {
                return buildDescriptor.getBuildId();
            }
        });

        _themes.remove(null);
        _locales.remove(null);
        _buildNames.remove(null);
        _buildIds.remove(null);
    }

    public List<BuildDescriptor> getBuilds() {
        return _descriptors;
    }

    public Collection<String> getThemeNames() {
        return _themes.keySet();
    }

    public Collection<String> getLocaleNames() {
        return _locales.keySet();
    }

    public Collection<String> getBuildNames() {
        return _buildNames.keySet();
    }

    public Collection<String> getBuildIds() {
        return _buildIds.keySet();
    }

    public static BuildDescriptorSet getBuildSet(BuildEnvironment env) {
        return new BuildDescriptorSet(BuildDescriptor.getBuildDescriptors(env));
    }

    public static BuildDescriptorSet getBuildSet(AppOrPackageEnvironment env) {
        return new BuildDescriptorSet(BuildDescriptor.getBuildDescriptors(env));
    }

    public static BuildDescriptorSet getBuildSet(Map<String, Object> config) {
        return new BuildDescriptorSet(BuildDescriptor.getBuildDescriptors(config));
    }
}
