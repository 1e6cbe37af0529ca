/*
 * Builds the application manifest that is serialized to JSON. load gathers loader paths, class
 * metadata, a topologically ordered file list and package entries from a CompilerContext, then
 * links them by source file. Each class gets the load-order index of its file. Each package that
 * is a direct dev dependency gets the indices of the files whose scope's build environment carries
 * the package's name. produceFullAppManifest then layers this manifest and a page model over the
 * environment's raw JSON config and resolves property references in the combined result.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.page.PageModel;
import com.sencha.util.CollectionUtil;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.JsonUtil;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppManifest
{
	@SerializedName("paths")
	private LoaderPathsManifest	_loaderPaths;

	@SerializedName("loadOrder")
	private LoadOrderManifest	_loadOrder;

	@SerializedName("classes")
	private ClassManifest		_classes;
	
	@SerializedName("packages")
	private PackageManifest		_packages;

	@SerializedName("bootRelative")
	private Boolean				_bootRelative	= null;

	public AppManifest()
	{}

	public Map<String, String> getLoaderPaths()
	{
		return _loaderPaths;
	}

	public void setLoaderPaths(LoaderPathsManifest loaderPaths)
	{
		this._loaderPaths = loaderPaths;
	}

	public List<LoadOrderElement> getLoadOrder()
	{
		return _loadOrder;
	}

	public void setLoadOrder(LoadOrderManifest loadOrder)
	{
		this._loadOrder = loadOrder;
	}

	/**
	 * Creates an empty manifest on first call, so load can iterate its values without a null
	 * check.
	 */
	public ClassManifest getClasses()
	{
		if (_classes == null)
		{
			_classes = new ClassManifest();
		}
		return _classes;
	}

	public void setClasses(ClassManifest classes)
	{
		this._classes = classes;
	}

	public PackageManifest getPackages()
	{
		return _packages;
	}

	public void setPackages(PackageManifest packages)
	{
		this._packages = packages;
	}

	public Boolean getBootRelative()
	{
		return _bootRelative;
	}

	public void setBootRelative(Boolean bootRelative)
	{
		this._bootRelative = bootRelative;
	}

	public static AppManifest load(final CompilerContext context, String basePath)
	{
		return load(context, basePath, false, false);
	}

	public static AppManifest load(final CompilerContext context, String basePath, boolean excludeDisabled)
	{
		return load(context, basePath, excludeDisabled, false);
	}

	/**
	 * excludeDisabledMetadata filters the loader paths and class metadata, while excludeDisabled
	 * filters only the load order; classes are read here without base-class aliases.
	 */
	public static AppManifest load(final CompilerContext context, String basePath, boolean excludeDisabled, boolean excludeDisabledMetadata)
	{
		AppManifest manifest = new AppManifest();

		manifest.setLoaderPaths(LoaderPathsManifest.load(context, basePath, excludeDisabledMetadata));
		manifest.setClasses(ClassManifest.load(context, false, excludeDisabledMetadata));
		manifest.setLoadOrder(LoadOrderManifest.load(context, basePath, excludeDisabled));
		manifest.setPackages(PackageManifest.load(context));
		
		// Maps a build environment name to the load-order indices of files in scopes with that
		// environment; it is filled as a side effect while loadMap is built below.
		final Map<String, List<Integer>> filesMap = new HashMap<>();
		
		// Keys each load-order element by its source file so class metadata can be matched to it.
		Map<SourceFile, LoadOrderElement> loadMap = CollectionUtil.map(manifest.getLoadOrder(), new Func<LoadOrderElement, SourceFile>() {

			@Override
			public SourceFile map(LoadOrderElement loadOrderElement)
			{
				SourceFile sf = loadOrderElement.getSourceFile();
				BuildEnvironment be = sf.getScope().getBuildEnvironment();
				
				if(be != null) {
					String name = be.getEnvironmentName();
					
					List<Integer> files = filesMap.get(name);
					if(files == null) {
						files = new ArrayList<>();
						filesMap.put(name, files);
					}
					files.add(loadOrderElement.getIndex());
				}
				
				return sf;
			}
		});
		// A class whose file is absent from the load order keeps a null idx; this happens when
		// excludeDisabled drops disabled files but excludeDisabledMetadata is false.
		for (ClassMetadataElement cls : manifest.getClasses().values())
		{
			LoadOrderElement el = loadMap.get(cls.getSourceFile());

			if (el != null)
			{
				cls.setIndex(el.getIndex());
			}
		}
		 
		// Example: if the files at indices 3 and 8 come from a scope whose environment is named
		// ux, and package ux is a direct dev dependency, that package's files become [3, 8].
		for(Map.Entry<String, PackageManifestElement> entry : manifest.getPackages().entrySet()) {
			String pkgName = entry.getKey();
			PackageManifestElement pkg = entry.getValue();
			
			AppOrPackageEnvironment pkgEnv = pkg.getPkgEnv();
			if(pkgEnv != null) {
				if(pkgEnv.isRequired()) {
					pkg.setRequired(true);
				}
				if(pkgEnv.isDirectlyRequired()) {
					pkg.setIncluded(true);
				}
				if(pkgEnv.getPackageDependency().isDirectDev()) {
					pkg.setUsed(true);
					if(filesMap.containsKey(pkgName)) {
						pkg.setFiles(filesMap.get(pkgName));
					}
				}
			} else {
				pkg.setFiles(null);
			}
			
			// The name is cleared on every package, so the map key is the only place it remains.
			pkg.setName(null);
		}
		

		return manifest;
	}

	/**
	 * Starts from the environment's raw JSON config, drops build-only keys, merges in the
	 * serialized manifest, overlays the serialized page model, then resolves property references
	 * in the result.
	 */
	public static Map<String, Object> produceFullAppManifest(PageModel page, AppManifest manifest, AppOrPackageEnvironment env)
	{
		JsonObjectHelper helper = new JsonObjectHelper();
		
		
        Map<String, Object> pageMap = JsonUtil.toMap(page);
        Map<String, Object> manifestMap = JsonUtil.toMap(manifest);
        Map<String, Object> output = env.getRawJsonConfig();
        
        // Removes these top-level keys so build and packaging settings are not carried into the
        // output.
        output = helper.exclude(output, 
        	"indexHtmlPath",
        	"buildOptions",
        	"classPath",
        	"appCache",
        	"url",
        	"archivePath",
        	"resources",
        	"extras",
        	"ignore",
        	"platforms",
        	"package",
        	"mixin",
        	"bootstrap",
        	"output",
        	"cordova",
        	"phonegap",
        	"compressor",
        	"production",
        	"testing",
        	"development",
        	"bootstrap",
        	"cordova",
        	"phonegap",
        	"slicer",
        	"classpath",
        	"overrides",
        	"requires",
        	"sass",
        	"classic",
        	"modern",
        	"builds",
        	"inspector",
        	"uses");
        
        output = helper.merge(manifestMap, output);
        // Page values are applied after the manifest has been merged into the config.
        output = helper.override(output, pageMap);
        
        // This has to be done after everything else or else it gets overriden
        output.put("progressive", pageMap.get("progressive"));
        
        // Round-trip through JSON so property references can be evaluated on the serialized form.
        String data = JsonUtil.toJson(output);
        
        // References inside the JSON text are resolved using the environment's config, then the
        // text is parsed back into a Map that replaces output.
        data = env.getConfig().jsonEncodeStrings().evaluatePropertyReferences(data);
        
        output = JsonUtil.fromJson(data, Map.class);
        
        return output;
	}

}
