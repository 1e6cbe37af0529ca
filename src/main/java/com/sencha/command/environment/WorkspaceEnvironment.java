/*
 * Finds a workspace root by walking up from a directory until it reaches one that holds either
 * workspace marker file, then builds a build environment for that root. The constructor loads JSON
 * config, then the config file, then inherits from the command environment, and only then resolves
 * property references. Framework environments are loaded on request, either from a directory or
 * from a "<name>.dir" property, and are cached per canonical path so repeated requests share one
 * instance. Framework descriptors in the workspace JSON are rewritten into maps keyed "package" or
 * "path", with relative paths made absolute against the workspace directory.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.Configuration;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class WorkspaceEnvironment extends BuildEnvironment {
	
	/**
	 * Relative to the directory being tested; either this file or WORKSPACE_JSON marks a workspace
	 * root.
	 */
	public static final String WORKSPACE_CONFIG = ".sencha/workspace/sencha.cfg";
	public static final String WORKSPACE_JSON = "workspace.json";
	
	/**
	 * A directory counts as a workspace if either marker is present; having both is also accepted.
	 */
	public static boolean recognize(File directory) {
		return hasFile(directory, WORKSPACE_CONFIG) || hasFile(directory, WORKSPACE_JSON);
	}
	
	/**
	 * Checks the canonical start directory first, then each parent up to the filesystem root, and
	 * stops at the nearest match. For example, starting at /a/b/c with workspace.json only in /a,
	 * it checks /a/b/c, then /a/b, then /a, and returns a workspace rooted at /a. It returns null
	 * when no ancestor matches.
	 */
	public static WorkspaceEnvironment scan(CmdEnvironment cmdEnv, File dir) {
		WorkspaceEnvironment workspace = null;
		for (File d = PathUtil.getCanonicalFile(dir); d != null; d = d.getParentFile()) {
			if (recognize(d)) {
				workspace = new WorkspaceEnvironment(cmdEnv, d, null);
				break;
			}
		}
		return workspace;
	}
	
	WorkspaceEnvironment(CmdEnvironment cmdEnv, File baseDir, Configuration baseConfig) {
		super("workspace", cmdEnv, baseDir, null, baseConfig);
		_logger.debug("creating workspace for {}", baseDir);
		// JSON config is read before the config file, and both come before inheritance from the
		// command environment.
		loadJsonConfig();
		loadConfigFile();
		Configuration config =  getConfig();
		inheritConfig(getCmdEnvironment());
        // Runs last so that references can be substituted with values from all three sources
        // loaded above.
        config.evaluatePropertyReferences();
	}
	
	@Override
	public BuildEnvironment load(File directory) {
	    File dir = scan(directory);
	    return super.load(dir);
	}
	
	public FrameworkEnvironment loadFrameworkEnvironment(String frameworkName) {
		return loadFrameworkEnvironment(frameworkName, getInitialConfig());
	}
	
    /**
     * Reads a property named from the framework, such as "ext.dir" for "ext", and returns null
     * when it is missing or empty rather than failing.
     */
    public FrameworkEnvironment loadFrameworkEnvironment(String frameworkName, Configuration config) {
        String dir = getConfig().get(frameworkName + ".dir", String.class);
        if (StringUtil.isNullOrEmpty(dir)) {
            return null;
        }
        return loadFrameworkEnvironment(new File(dir), config);
    }
	
	public FrameworkEnvironment loadFrameworkEnvironment(File directory) {
		return loadFrameworkEnvironment(directory, getInitialConfig());
	}
	
    public FrameworkEnvironment loadFrameworkEnvironment(File directory, Configuration config) {

	    // A relative directory is resolved against this workspace's directory, so "ext" becomes
	    // "<workspace>/ext".
	    if (!directory.isAbsolute()) {
            directory = new File(getDirectory(), directory.toString());
	    }
	    
		// The cache key is the canonical path, so "ext" and "./ext" share one entry.
		String path = PathUtil.getCanonicalPath(directory);
		
		if (!_frameworks.containsKey(path)) {
			_logger.debug("attempting to load framework from {}", directory.getAbsolutePath());
			if (!FrameworkEnvironment.recognize(directory)) {
			    // A directory that is not a framework logs an error unless config.skipDownload is
			    // set to true, and a null config always logs. The failure is not cached, so a
			    // later call tries again.
			    if (config == null || !config.has("config.skipDownload") || 
			            !config.get("config.skipDownload", Boolean.class)) {
			        _logger.error("Directory {} not recognized as a framework", directory);
			    }
				return null;
			}
			FrameworkEnvironment frameworkEnv = new FrameworkEnvironment(getCmdEnvironment(), this, directory, config);
			_frameworks.put(path, frameworkEnv);
		}
		return _frameworks.get(path);
	}
	
	@Override
	public ClassPathScope getClassPathScope() {
		ClassPathScope scope = super.getClassPathScope();
		String tagName = "workspace";
		scope.addTagDuringLoad(tagName);
		scope.setBuildEnvironment(this);
		return scope;
	}

    /**
     * Prefers "workspace.frameworks.<key>.path" and falls back to "<key>.dir", treating empty
     * values as absent. A relative result is resolved against the base directory: key "ext" with
     * path "ext" and base /ws gives /ws/ext. It returns null when neither property has a value.
     */
    public String determineFrameworkDir(String frameworkKey) {
		Configuration config = getConfig();
		String dirStr = StringUtil
				.defaultString(
						ObjectUtil
								.toStringNotEmpty(config.get("workspace.frameworks." + frameworkKey + ".path")),
						ObjectUtil.toStringNotEmpty(config.get(frameworkKey + ".dir")));
		if (StringUtil.isNullOrEmpty(dirStr)) {
			return null;
		} else if (!PathUtil.isAbsolute(dirStr)) {
			return new File(getBaseDir(), dirStr).getAbsolutePath();
		} else {
			return dirStr;
		}
	}
    
    public Set<String> getFrameworkKeys() {
        final Set<String> keys = new HashSet<String>();
        // The callback returns true for every entry and cuts each reported key at its first dot,
        // so keys "ext.path" and "ext.source" collapse into the single entry "ext" in the set.
        getConfig().each("workspace.frameworks.", new Configuration.Each() {
            
            @Override
            public boolean each(String key, Object value) {
                keys.add(key.contains(".") ? key.substring(0, key.indexOf(".")) : key);
                return true;
            }
        });
        return keys;
    }

	@Override
	protected Object filterJsonConfigProperties(Object data) {
		// The cast assumes the inherited filter returns a map of top-level properties.
		return normalizeFrameworkDescriptors((Map<String, Object>) super.filterJsonConfigProperties(data));
	}

    /**
     * Entries of the "frameworks" map are replaced in place, and the same map is returned. A
     * string descriptor becomes a one-entry map keyed "package" or "path". In a map descriptor,
     * only relative "path" and "source" values are rewritten.
     */
    protected Map<String, Object> normalizeFrameworkDescriptors(Map<String, Object> filtered) {
        if(filtered.get("frameworks") != null && filtered.get("frameworks") instanceof Map) {
            // normalize the framework properties
            @SuppressWarnings("unchecked")
            Map<String, Object> frameworks = (Map<String, Object>) filtered.get("frameworks");
            for (Map.Entry<String, Object> fw : frameworks.entrySet()) {
                if (fw.getValue() instanceof String) {
                    String descriptor = (String) fw.getValue();
                    HashMap<String, String> normalized = new HashMap<String, String>();
                    boolean isPackage;
                    if (descriptor.matches(".+@\\d+(\\.\\d+)*$")) {
                        isPackage = true;
                    }
                    else if (new File(getBaseDir(), descriptor).exists()) {
                        isPackage = false;
                    }
                    else if (PathUtil.isAbsolute(descriptor) && new File(descriptor).exists()) {
                        isPackage = false;
                    }
                    else {
                        // When the descriptor is neither versioned nor an existing path, it is a
                        // package if VersionedName accepts it, and otherwise a path. Any exception
                        // from parsing counts as a path.
                        try {
                            VersionedName.parse(descriptor);
                            isPackage = true;
                        }
                        catch (Exception ignore) {
                            isPackage = false;
                        }
                    }
                    // Only path descriptors are made absolute; for example, "ext" becomes
                    // "<workspace dir>/ext" and is stored under "path".
                    if (!isPackage && !PathUtil.isAbsolute(descriptor)) {
                        descriptor = PathUtil.join(getDirectory(), descriptor);
                    }
                    normalized.put(isPackage ? "package" : "path", descriptor);
                    fw.setValue(normalized);
                } else if (fw.getValue() instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> descriptor = (Map<String, String>) fw.getValue();
                    String path = descriptor.get("path");
                    if (!StringUtil.isNullOrEmpty(path) && !PathUtil.isAbsolute(path)) {
                        descriptor.put("path", PathUtil.join(getDirectory(), path));
                    }
                    String source = descriptor.get("source");
                    if (!StringUtil.isNullOrEmpty(source) && !PathUtil.isAbsolute(source)) {
                        descriptor.put("source", PathUtil.join(getDirectory(), source));
                    }
                }
            }
        }
        return filtered;
    }
    
    @Override
    public WorkspaceEnvironment getWorkspaceEnvironment() {
        return this;
    }
    
    @Override
    public boolean isWorkspaceEnvironment() {
        return true;
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Keyed by canonical framework directory, and filled only by loadFrameworkEnvironment(File,
	 * Configuration).
	 */
	private Map<String, FrameworkEnvironment> _frameworks = new HashMap<String, FrameworkEnvironment>();
}
