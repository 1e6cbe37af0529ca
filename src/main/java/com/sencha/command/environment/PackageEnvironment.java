package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;
import com.sencha.util.functional.Func0;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Build environment for a package directory. Configuration is layered in a fixed order:
 * package.json, then the package sencha.cfg, then workspace, framework and command-line values,
 * and only then are property references evaluated.
 */
public final class PackageEnvironment extends AppOrPackageEnvironment {
	protected static final Logger _logger = SenchaLogManager.getLogger(); 
	
	public static String PACKAGE_CONFIG = ".sencha/package/sencha.cfg";
	public static final String PKG_JSON = "package.json";
	
	/**
	 * A directory is a package if it has .sencha/package/sencha.cfg, or if its package.json has a
	 * "classpath" or "sencha" key. A package.json without either key is treated as not a package.
	 */
	public static boolean recognize(File directory){
		if (hasFile(directory,PACKAGE_CONFIG)){
			return true;
		}
		if (!hasFile(directory,PKG_JSON)){
			return false; // no package.json file
		}
		// Assumes package.json parses to a JSON object. A top-level array or scalar makes this
		// cast fail.
		Map<String,Object> content = (Map<String,Object>)JsonUtil.loadJson(new File(directory,PKG_JSON));
		if (!content.containsKey("classpath") &&
		    !content.containsKey("sencha")){
			return false; // no package indicator in json file
		}
		return true;
	}

	private Model.Package _packageModel;

	PackageEnvironment(CmdEnvironment cmdEnv,
					   WorkspaceEnvironment workspace,
					   FrameworkEnvironment frameworkEnv,
					   File baseDir,
					   Configuration baseConfig){
		super("package",
			  cmdEnv,
			  workspace,
			  baseDir,
			  frameworkEnv,baseConfig);
		_logger.debug("creating package environment for package {} : {}",getModel().getName(),baseDir);
		Configuration config = getConfig();
		// Set before the config files load, so that they can reference ${package.name}.
		config.set("package.name",getModel().getName());
		// The JSON config has to load before sencha.cfg, so that values in sencha.cfg take
		// precedence over package.json.
		loadJsonConfig(); // load config from json file first, then sencha.cfg in package
		loadConfigFile();

		Model.Package pkg = getModel();
		// A theme that extends another theme but names no framework defaults to "ext". The check
		// looks for an explicit value, so a framework set in either config file is kept.
		if (pkg.getType().isTheme() && hasExtend() && !hasPrefixedConfigProperty("framework")){
			_logger.debug("defaulting package.framework to ext");
			config.set("package.framework","ext");
		}

		boolean skipInherit = false;
		// When config.skipInherit is true, it is passed to every inheritConfig call below.
		if (config.has("config.skipInherit")){
			skipInherit = config.get("config.skipInherit",Boolean.class);
		}


		// 1. inherit all properties from workspace
		// 2. inherit all from frameworks
		// 3. inherit all from commandline
		inheritConfig(getWorkspaceEnvironment(),skipInherit);

		// Framework packages skip this step because they are the framework. Loading the framework
		// config here, before the command-line layer, makes framework.isV6 available to the check
		// below.
		if (!pkg.getType().isFramework()){
			// load the framework config early to determine
			// which framework version is in use (eg V6)
			loadFrameworkConfig(true,false);
		}

		inheritConfig(getCmdEnvironment(),skipInherit);

		if (config.has("framework.isV6")){
			config.setNewProperty("package.sass.fashion", true);
		}

		// Property references resolve only after every layer has been merged, so a reference can
		// point to a value from any layer.
		config.evaluatePropertyReferences();

		cloneSpecialNames();

		// These are stored as guarded lazy values and not computed now, because base and required
		// packages may not be resolvable yet while this environment is still being built.
		config.set("package.base.names", guard(Zone.PKG,new Func0<String>(){
			public String call(){
				return StringUtil.join(getBasePackageNames(),",");
			}
		}));
		config.set("package.base.packages", guard(Zone.PKG,new Func0<String>(){
			public String call(){
				return StringUtil.join(CollectionUtil.wrap(getBasePackages()).transform(new Func<PackageEnvironment,String>(){
					public String map(PackageEnvironment i){
						return i.getDirectory();
					}
				}), ",");
			}
		}));
		config.set("package.requires.names", guard(Zone.PKG,new Func0<String>(){
			public String call(){
				return StringUtil.join(CollectionUtil.wrap(getRequiredPackagesNoBases()).transform(new Func<PackageEnvironment,String>(){
					public String map(PackageEnvironment pkgEnv){
						return pkgEnv.getModelName();
					}
				}), ",");
			}
		}));
		
		// Lists directories in the same order as package.requires.names, so the two lists line up
		// entry for entry.
		config.set("package.requires.packages", guard(Zone.PKG,new Func0<String>(){
			public String call(){
				return StringUtil.join(CollectionUtil.wrap(getRequiredPackagesNoBases()).transform(new Func<PackageEnvironment,String>(){
					public String map(PackageEnvironment i){
						return i.getDirectory();
					}
				}), ",");
			}
		}));
	}

	@Override
	public PackageEnvironment getPackageEnvironment(){
		return this;
	}


	/**
	 * <p>Gets the package's "extend" property.</p>
	 * 
	 * @return "extend" property of package.
	 */
	public String getExtend(){
		return getModel().getExtend();
	}
	
	/**
	 * <p>Returns true if the package has an extend property.</p>
	 * 
	 * @return true if there is a base package.
	 */
	public final boolean hasExtend(){
		return !StringUtil.isNullOrEmpty(getExtend());
	}

	/**
	 * <p>Gets the base package's package environment.</p>
	 * 
	 * @return Base <code>PackageEnvironment</code>, <code>null</code> if it could not be found.
	 */
	public PackageEnvironment getExtendPackageEnvironment(){
		return getBasePackage();
	}
	
	/**
	 * <p>Returns true if the package{@link PackageEnvironment} has a base.</p>
	 * 
	 * <p>Note: this may return true even if the base {@link PackageEnvironment} can't be found.</p>
	 * 
	 * @return true if the "extend" property is not null or empty.
	 */
	public boolean hasExtendPackageEnvironment(){
		return !StringUtil.isNullOrEmpty(getExtend());	
	}

	/**
	 * <p>The list of properties to recognize for directories of configuration properties.</p>
	 * 
	 * @return Configuration properties identifying arrays of directories.
	 */
	@Override
	protected String[] getPluginDirProperties(){
		return new String[]{
			"package.config.dir",
			"workspace.config.dir",
			"framework.config.dir",
		};
	}

	/**
	 * <p>Returns the package's class path scope.</p>
	 * 
	 * <p>The class path scope will start with the framework and chain the required packages as parent scopes.</p>
	 * 
	 * @return The class path scope for the package.
	 */
	@Override
	public ClassPathScope getClassPathScope(){
		// Builds the scope chain framework -> required packages, in order -> this package. Each
		// required package's parent is the scope before it, so later requirements see earlier
		// ones.
		FrameworkEnvironment frameworkEnv = getFrameworkEnvironment();
		ClassPathScope parent = null;
		Collection<String> baseNames = getBasePackageNames();
		if (frameworkEnv != null){
			PackageEnvironment frameworkPkgEnv = frameworkEnv.getPackageEnvironment();
			// A framework that is also a package environment has no separate framework scope to
			// use as the root, so the chain starts at null.
			if (frameworkPkgEnv == null){
				parent = frameworkEnv.getClassPathScope();
			}
		}
		
		for(PackageEnvironment env : this.getRequiredPackages()){
			ClassPathScope pkg = env.getPackageClassPathScope();
			pkg.setParentScope(parent);
			// Base packages get an extra tag naming this package. The invalidate() call forces a
			// reload so that the tag added for the load is actually applied.
			if (baseNames.contains(env.getEnvironmentName())){
				pkg.addTagDuringLoad("package-" + this.getEnvironmentName() + "-base");
				pkg.invalidate();
			}
			parent = pkg;
		}
		
		ClassPathScope pkg = getPackageClassPathScope();
		pkg.setParentScope(parent);
		pkg.setBuildEnvironment(this);
		return pkg;
	}
	
	/**
	 * <p>Gets the package class path scope.</p>
	 * 
	 * <p>This is a class path scope specific to this package. </p>
	 * 
	 * @return Package-specific class path scope. 
	 */
	public ClassPathScope getPackageClassPathScope(){
		// Tags are added to the scope returned by the base class. Calling this repeatedly adds the
		// same tags and override entries again.
		ClassPathScope pkg = super.getClassPathScope();
		Model.Package pkgModel = getModel();
		
		String[] packageTags = {"packageSrc","package-" + this.getEnvironmentName()};
		String[] frameworkTags = {"framework","framework-" + this.getEnvironmentName()};
		String[] overridesTags = {"packageOverrides","overrides"};
		
		if (pkgModel.getType().isFramework()){
			pkg.addTagDuringLoad(frameworkTags);
			pkg.setName("framework");
		}		
		
		if (pkgModel.getType() == Model.Package.Type.TOOLKIT){
			pkg.addTagDuringLoad("toolkit");
		}
		
		if (pkgModel.getType() == Model.Package.Type.THEME){
			pkg.addTagDuringLoad("theme");			
		}
		
		pkg.addTagDuringLoad(packageTags);
		
		String overridesProp = getPrefixedConfigProperty("overrides");
		if (overridesProp != null){
			// Override paths are inserted at index 0, ahead of the package's own source entries,
			// and tagged "packageOverrides" and "overrides".
			pkg.addPathEntries(CollectionUtil.wrap(splitPath(overridesProp)).transform(new Func<String,ClassPathScope.PathEntrySpec>(){
				public ClassPathScope.PathEntrySpec map(String i){
					ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
					spec.setPath(i);
					Collections.addAll(spec.getTags(),overridesTags);
					return spec;
				}
			}), 0);
		}
		
		return pkg;
	}
	
	
	public List<String> getBootstrapJsFiles(){
		List<String> files = new ArrayList<String>();
		
		return files;
	}
	
	public List<String> getBootstrapCssFiles(){
		List<String> files = new ArrayList<String>();

		return files;
	}


	public Model.Package getPackageModel() {
		// The model is loaded lazily, once, from the raw JSON config. setPackageModel can replace
		// it, and null triggers a reload.
		if (_packageModel == null){
			_packageModel = (Model.Package) loadModel();
		}
		return _packageModel;
	}

	public Model.AppOrPackage loadModel() {
		Object data = getRawJsonConfig();
		return Model.Package.load(JsonUtil.toJson(data));
	}

	PackageEnvironment setPackageModel(Model.Package p){
		_packageModel = p;
		return this;
	}

	@Override
	public String getPreprocessorOptions(){
		// The options of required packages come first and this package's own options come last,
		// all joined with commas.
		return CollectionUtil.transform(getRequiredPackages(),new Func<PackageEnvironment,String>(){
			public String map(PackageEnvironment pkg){
				return pkg.getPackagePreprocessorOptions();
			}
		}).append(new String[]{super.getPreprocessorOptions()}).join(",");
	}

	public String getPackagePreprocessorOptions(){
		return super.getPreprocessorOptions();
	}

	public Model.Package getModel(){
		return getPackageModel();
	}

	/**
	 * <p>Gets the package type.</p>
	 * 
	 * @return Package type.
	 */
	public Model.Package.Type getType(){
		return getModel().getType();
	}

	/**
	 * <p>Returns the names of all base packages available for filtering.</p>
	 * 
	 * @return List of base package names.
	 */
	public Collection<String> getBasePackageNames(){
		return CollectionUtil.wrap(getBasePackages()).transform(new Func<PackageEnvironment,String>(){
			public String map(PackageEnvironment i){
				// Packages without a model are left out, so this can be shorter than
				// getBasePackages().
				if (i.getModel() != null){
					return i.getEnvironmentName();
				} else {
					return null;
				}
			}
		}).notNull();
	}

	@Override
	public String getBasePackageName(){
		// The "extend" value is mapped to its canonical name through the workspace catalog.
		return getWorkspaceRepository().getCatalog().getCanonicalName(getExtend());
	}


	/**
	 * <p>Gets the resource paths for the package.</p>
	 * 
	 * <p>The package "resources" directory is included only when no "resource.paths" property
	 * is configured for the package and the directory exists.</p>
	 * 
	 * @return All resource paths.
	 */
	@Override
	public List<ResourceManager.ResourcePathSpec> getResourcePaths(){
		List<ResourceManager.ResourcePathSpec> resPaths = super.getResourcePaths();

		// An explicitly configured resource.paths property, even an empty one, suppresses the
		// default "resources" directory.
		if (!hasPrefixedConfigProperty("resource.paths")){
			String defaultPath = PathUtil.join(getDirectory(),"resources");

			if (new File(defaultPath).exists()){
				resPaths.add(getResourcePathSpec(defaultPath));
			}
		}

		return resPaths;
	}
	
	/**
	 * <p>Gets the complete set of resources paths from required packages, base packages, and the packages "resources" directory.</p>
	 * 
	 * @return The complete set of resource paths.
	 */
	@Override
	public List<ResourceManager.ResourcePathSpec> getAllResourcePaths(){
		
		// Non-theme packages return only their own paths unless include.all.resources is true. A
		// missing value counts as false.
		if (!isThemePackage()){
			Boolean allResources = getConfigProperty("include.all.resources",Boolean.class);
			if (allResources == null || !allResources){
				return getResourcePaths();
			}
		}
		
		List<ResourceManager.ResourcePathSpec> resPaths = new ArrayList<ResourceManager.ResourcePathSpec>();

		Collection<PackageEnvironment> reqs = getRequiredPackagesNoThemes();
		// Resources of required packages, themes excluded, are placed under a subdirectory named
		// after each package. Base package resources are merged without a prefix, and this
		// package's own resources are added last.
		for(PackageEnvironment pkg : reqs){
			String prefix = pkg.getEnvironmentName();
			List<ResourceManager.ResourcePathSpec> pkgResPaths = pkg.getResourcePaths();
			for(ResourceManager.ResourcePathSpec spec : pkgResPaths){
				spec.setPrefix(prefix);
			}
			resPaths.addAll(pkgResPaths);
		}
		
		for(PackageEnvironment pkg : getBasePackages()){
			resPaths.addAll(pkg.getResourcePaths());
		}

		resPaths.addAll(getResourcePaths());

		return resPaths;
	}
	
	@Override
	public String getPageModelPreprocessorOptions(){
		return getPageModelPreprocessorOptions(getPageModel(false));
	}

	public PageModel getPageModel(){
		return getPageModel(true);
	}

	public PageModel getPageModel(boolean includeRequirements){
		PageModel model = super.getPageModel();
		if (model != null && includeRequirements){
			Func<PackageEnvironment,PageModel>getter = new Func<PackageEnvironment,PageModel>(){
				public PageModel map(PackageEnvironment i){
					return i.getPageModel(false);
				}
			};
			// Requirement page models are fetched without their own requirements, so only one
			// level is added. Non-base requirements come before base packages.
			model.addRequirements(CollectionUtil.transform(getRequiredPackagesNoBases(),getter).append(CollectionUtil.transform(getBasePackages(), getter)));
		}
		return model;
	}


	@Override
	public boolean isPackageEnvironment(){
		return true;
	}
	
	@Override
	public boolean isThemePackageEnvironment() {
		return isThemePackage();
	}

	@Override
	public boolean isFrameworkEnvironment(){
		return getModel().getType() == Model.Package.Type.FRAMEWORK;
	}
}
