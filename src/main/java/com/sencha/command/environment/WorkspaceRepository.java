/*
 * Serves package lookups for a build environment by merging a catalog of packages found on disk in
 * its package search directories with the catalog of a local repository located by
 * "repo.local.dir". Resolution goes through a PackageResolver over that merged catalog, then
 * extracts each resolved package under the extract path, then loads a PackageEnvironment from each
 * package directory. The scanned workspace catalog and the local repository are each created
 * lazily once per instance. Static maps cache scans and repositories per canonical path only while
 * their flags are set, and both flags start false.
 */
package com.sencha.command.environment;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.AppOrPackage;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryReader;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class WorkspaceRepository implements RepositoryReader {
	
	/**
	 * The app-or-package, workspace and framework environments are passed in that order, with env
	 * itself last.
	 */
	WorkspaceRepository(BuildEnvironment env) {
		_environment = ObjectUtil.notNull(
			env.getAppOrPackageEnvironment(), 
			env.getWorkspaceEnvironment(), 
			env.getFrameworkEnvironment(), 
			env);
	}
	
	/**
	 * Only affects extraction into a target directory that already exists; see
	 * extractPackage(Package, File, String).
	 */
	public void setForcePackageExtract(boolean enable) {
		_forcePackageExtract = enable;
	}
	
	public boolean getForcePackageExtract() {
		return _forcePackageExtract;
	}
	
	/**
	 * Throws ExNotFound when neither catalog knows the name. The message names the extract path
	 * and, when "framework.packages.dir" is set, that directory too.
	 */
	public Package extractPackage(String name) {
		Package pkg = getPackage(name);
		if (pkg == null) {
		    Configuration config = _environment.getConfig();
		    String dir = config.get(FRAMEWORK_PACKAGES_DIR, String.class);
			throw new ExNotFound("Package \"{0}\" not found in {1}{2}", 
					name, getExtractPath(), (dir == null) ? "" : (" or " + dir));
		}
		return extractPackage(pkg);
	}
	
	public Package extractPackage(Package pkg) {
	    // Framework packages are returned without any extraction.
	    if(pkg.getType() == Package.Type.FRAMEWORK) {
	        return pkg;
	    }
		String baseExtractPath = getExtractPath();
		String packageExtractPath = PathUtil.join(baseExtractPath, pkg.getName());
        // A package found by the workspace scan already has an extract path, so only repository
        // packages are extracted, into "<extract path>/<name>" for the "cmd.platform" setting. The
        // package's own extract path is filled later by loadPackageEnvironment.
        if(StringUtil.isNullOrEmpty(pkg.getExtractPath())) {
            extractPackage(pkg, new File(packageExtractPath), _environment.getConfigProperty("cmd.platform"));
        }
		return pkg;
	}
	
	/**
	 * Extracts in iteration order and returns the same collection it was given.
	 */
	public Collection<Package> extractPackages(Collection<Package> packages) {
		for (Package pkg : packages) {
			extractPackage(pkg);
		}
		return packages;
	}
	
	public Collection<PackageEnvironment> resolvePackageEnvironments(AppOrPackage model) {
	    return resolvePackageEnvironments(model, _environment.getInitialConfig());
	}
	
	public Collection<PackageEnvironment> resolvePackageEnvironments(String name, Collection<VersionedName> requires) {
		return resolvePackageEnvironments(name, requires, _environment.getInitialConfig());
	}

	/**
	 * Resolves the models, extracts them, then loads environments; each step needs the output of
	 * the one before.
	 */
	public Collection<PackageEnvironment> resolvePackageEnvironments(AppOrPackage model, Configuration initConfig) {
		return loadPackageEnvironments(extractPackages(resolvePackageModels(model)), initConfig);
	}
	
	public Collection<PackageEnvironment> resolvePackageEnvironments(String name, Collection<VersionedName> requires, Configuration initConfig) {
		return loadPackageEnvironments(extractPackages(resolvePackageModels(name, requires)), initConfig);
	}
	

	
	/**
	 * Builds a fresh resolver over the merged catalog on every call. Packages are read only after
	 * applyTransitivity has run on the added model.
	 */
	public Collection<Package> resolvePackageModels(AppOrPackage model) {
        _logger.debug("Resolving packages for : {}", model.getName());
		PackageResolver resolver = new PackageResolver(getCatalog());
		resolver.add(model);
		resolver.applyTransitivity();
        Collection<Package> resolved = resolver.getPackages();
        // The guard skips the loop entirely when debug logging is off.
        if (_logger.isDebugEnabled()) {
            for (Package p : resolved) {
                _logger.debug("Resolved : {}", p.getName());
            }
        }
		return resolved;
	}
	
	public Collection<Package> resolvePackageModels(String name, Collection<VersionedName> requires) {
        _logger.debug("Resolving packages for : {}", name);
		PackageResolver resolver = new PackageResolver(getCatalog());
		resolver.add(name, requires);
		resolver.applyTransitivity();
        Collection<Package> resolved = resolver.getPackages();
        if (_logger.isDebugEnabled()) {
            for (Package p : resolved) {
                _logger.debug("Resolved : {}", p.getName());
            }
        }
		return resolved;
	}
	
	private Collection<PackageEnvironment> loadPackageEnvironments(Collection<Package> models, final Configuration initConfig) {
		return CollectionUtil.wrap(models).transform(new Func<Package, PackageEnvironment>() {
			@Override
			public PackageEnvironment map(Package i) {
				return WorkspaceRepository.this.loadPackageEnvironment(i, initConfig);
			}
		});
	}

	/**
	 * A null config is replaced by an empty Configuration. A framework package with no extract
	 * path yields null, so the collections built from this method may contain null entries.
	 */
	private PackageEnvironment loadPackageEnvironment(Package model, Configuration initialConfig) {
		Configuration config = initialConfig;
		if (config == null) {
			config = new Configuration();
		}
		String extractPath = model.getExtractPath();
        if (StringUtil.isNullOrEmpty(extractPath) && model.getType() == Package.Type.FRAMEWORK) {
            return null;
        }
        if (StringUtil.isNullOrEmpty(extractPath)) {
            // Points the model at "<package extract path>/<name>", the same place
            // extractPackage(Package) uses, before loading its environment from that directory.
            model.setExtractPath(PathUtil.join(_environment.getPackageExtractPath(), model.getName()));
        }
		File pkgDir = new File(model.getExtractPath());
		BuildEnvironment env = _environment.load(pkgDir, config);
		PackageEnvironment pkgEnv = env.mustGetPackageEnvironment();
		pkgEnv.setPackageModel(model);
		return pkgEnv;
	}
	
    public PackageEnvironment getPackageEnvironment(String name) {
        return getPackageEnvironment(name, _environment.getInitialConfig());
    }
    
    /**
     * Extracts the package by name first, so an unknown name throws ExNotFound before any
     * environment is loaded.
     */
    public PackageEnvironment getPackageEnvironment(String name, Configuration initialConfig) {
        return loadPackageEnvironment(extractPackage(name), initialConfig);
    }
    
    @Override
	public void exportPackage(Package pkg, File to, String platforms) {
		getLocalRepository().exportPackage(pkg, to, platforms);
	}

	@Override
	public void extractPackage(Package pkg, File to, String platform) {
	    if (pkg.isLocal()) {
	        _logger.warn("Cannot extract local-only package {}", pkg.getName());
        }
	    else if (to.exists()) {
			if (_forcePackageExtract) {
				_logger.warn("A version of package {} is already extracted into this workspace", pkg.getName());
				// The old copy sits beside the target with a ".$old" suffix, for example
				// /ws/packages/foo.$old, until the new extraction succeeds.
				File old = new File(to.getAbsolutePath() + ".$old");
				boolean moved = false;
				try {
					_logger.warn("attempting to replace extracted package {}", pkg.getName());
					moved = to.renameTo(old);
					getLocalRepository().extractPackage(pkg, to, platform);
					FileUtil.delete(old);
				} catch (Exception ex) {
					// The partial extraction is removed and the old copy is restored only if the
					// rename succeeded; otherwise the original folder was never moved. The error
					// is then rethrown wrapped in a BasicException.
					if (moved) {
						FileUtil.delete(to);
						old.renameTo(to);
					}
					_logger.error("Failed to replace package {} at {}", pkg.getName(), to);
					String msg = StringUtil.formatTemplate("Failed to extract package {0} to {1}", pkg.getName(), to.getAbsolutePath());
					throw new BasicException(ex, msg).raise();
				}
			}
			else {
				// Without force, the existing folder is left untouched and the call returns after
				// warnings only, so callers do not learn of the skip from an exception.
				File pkgFile  = new File(to.getAbsolutePath(), "package.json");
				if (pkgFile.exists()) {
					Package.load(pkgFile);
					_logger.warn("Cannot extract package {} to {} because a folder by that name already exists, possibly for another version of this package", pkg.getName(), to);
				} else {
					_logger.warn("Cannot extract package {} to {} because a folder by that name already exists, possibly for another version of this package", pkg.getName(), to);
				}
				_logger.warn("if this is related to an application, please run 'sencha app refresh -packages' to upgrade packages");
			}
		}
		else {
			getLocalRepository().extractPackage(pkg, to, platform);
		}
	}

	@Override
	public ActivationKeyStore getActivationKeys(String pkgName, String userId) {
		return getLocalRepository().getActivationKeys(pkgName, userId);
	}

	/**
	 * Builds a new catalog on each call, merging the workspace catalog first and the local
	 * repository's catalog second.
	 */
	@Override
	public Catalog getCatalog() {
		Catalog catalog = new Catalog();
		catalog.merge(getWorkspaceCatalog());
		catalog.merge(getLocalRepository().getCatalog());
		return catalog;
	}
	
	@Override
	public Catalog getCatalog(String packageName) {
		Catalog catalog = getWorkspaceCatalog().getPackageCatalog(packageName);
		catalog.merge(getLocalRepository().getCatalog().getPackageCatalog(packageName));
		return catalog;
	}
  
	@Override
	public Certificate getCertificate() {
		return getLocalRepository().getCertificate();
	}
	
	/**
	 * Static and synchronized because the cache map is shared by all instances. With caching off,
	 * each call creates and, if needed, initializes a new repository. Its remote beta setting
	 * comes from "enable.beta.repo.remote" and defaults to false.
	 */
	private static synchronized LocalRepository getLocalRepository(File dir, Configuration config) {
		String absPath = PathUtil.getCanonicalPath(dir);
		LocalRepository repo = _localRepos.get(absPath);
		if (repo == null || !_enableLocalRepoCaching) {
			repo = new LocalRepository(dir, config);
			if (!repo.isInitialized()) {
				repo.init();
			}
			boolean enableBeta = ObjectUtil.defaultObject(
				config.get("enable.beta.repo.remote", Boolean.class), false);
				
			repo.getRemoteManager().setEnableBeta(enableBeta);
			if (_enableLocalRepoCaching) {
				_localRepos.put(absPath, repo);
			}
		}
		return repo;
	}
	
	/**
	 * Created on first use from the environment's config. "repo.local.dir" must be set, because
	 * its value goes straight into new File, and a null pathname throws NullPointerException.
	 */
	public LocalRepository getLocalRepository() {
		if (_localRepository == null) {
		    Configuration config = _environment.getConfig();
			File repoPath = new File(config.get("repo.local.dir", String.class));
			_localRepository = getLocalRepository(repoPath, config);
		}
		return _localRepository;
	}
	
	public void setLocalRepository(LocalRepository repo) {
		_localRepository = repo;
	}
	
	@Override
	public Package getPackage(String packageName) {
		_logger.debug("loading package model for package {}", packageName);
		// The workspace catalog is checked first; only on a miss is the merged catalog built,
		// which also includes the local repository.
		Package pkg = getWorkspaceCatalog().getPackage(packageName);
		if (pkg != null) {
			return pkg;
		}
		return getCatalog().getPackage(packageName);
	}
	
	@Override
	public Package getPackage(VersionedName packageName) {
		Package pkg = getWorkspaceCatalog().getPackage(packageName);
		if (pkg != null) {
			return pkg;
		}
		return getCatalog().getPackage(packageName);
	}
	
    @Override
	public Certificate getCertificateById(String userId) {
		return getLocalRepository().getCertificateById(userId);
	}
    
    @Override
	public Certificate getCertificateByName(String userName) {
		return getLocalRepository().getCertificateByName(userName);
	}
	
	@Override
	public Package locatePackage(String packageName) {
	    return locatePackage(VersionedName.parse(packageName));
	}
	
	@Override
    public Package locatePackage(VersionedName packageName) {
	    Catalog catalog = getWorkspaceCatalog();
	    Package workspacePkg = catalog.getPackage(packageName.getName());
	    if (workspacePkg != null) {
	        if (workspacePkg.isCompatible(packageName)) {
	            return workspacePkg;
	        }
	        else if (workspacePkg.isLocal()) {
	            _logger.warn("Incompatible local package {} (version range {}) -- {}", 
	                workspacePkg.getCanonicalName(), 
	                workspacePkg.getVersionRange(),
	                workspacePkg.getExtractPath());
	            return null;
	        }
	    }
	    Package pkg = getLocalRepository().locatePackage(packageName);
	    if (pkg == null && workspacePkg != null) {
	        _logger.warn("Incompatible workspace package {} (version range {}) -- {}", 
	            workspacePkg.getCanonicalName(), 
	            workspacePkg.getVersionRange(),
	            workspacePkg.getExtractPath());
	    }
        return pkg;
    }
	
	/**
	 * Null directories in the search list are skipped here, and empty ones in scanPackages.
	 */
	private Catalog scanWorkspacePackages() {
		Catalog catalog = new Catalog();
		List<String> dirs = _environment.getPackageSearchDirectories();
		for (String dir : dirs) {
			if (dir != null) {
				scanPackages(catalog, dir);
			}
		}
		return catalog;
	}


	
	private void scanPackages(Catalog catalog, String directory) {
		if (!StringUtil.isNullOrEmpty(directory)) {
			for (Package p : scanPackages(directory)) {
				catalog.add(p);
			}
		}
	}

	/**
	 * Checks the directory itself first; if it is a package, its children are not examined.
	 * Otherwise each immediate child is checked, with no deeper recursion. A missing directory
	 * gives an empty list. For example, /ws/packages holding a package folder foo and a file
	 * readme.txt yields one package with extract path /ws/packages/foo.
	 */
	private static synchronized Collection<Package> scanPackages(String directory) {
		String absDir = PathUtil.getCanonicalPath(directory);
		Collection<Package> packages =  _repoPackageMap.get(absDir);
		if (packages == null || !_enablePackageScanCaching) {
			final Collection<Package> repoPackages = new ArrayList<Package>();
			File dir = new File(absDir);
			if (dir.exists()) {
				_logger.debug("scanning directory {} for packages", directory);
				Func<String, Boolean> scanner = new Func<String, Boolean>() {
					@Override
					public Boolean map(String i) {
						File f = new File(i);
						String path = f.getAbsolutePath();
						File jsonFile = new File(path, "package.json");
						// The directory test comes first, so plain files among the children are
						// skipped. Setting the extract path marks the package as already on disk,
						// which makes extractPackage(Package) leave it alone.
						if (f.isDirectory() && PackageEnvironment.recognize(f)) {
							Package p = Package.load(jsonFile);
							_logger.debug("Found workspace package {}", p.getCanonicalName());
							p.setExtractPath(path);
							_logger.debug("extract path : {}", path);
							repoPackages.add(p);
							return true;
						}
						return false;
					}
				};
				if (!scanner.map(directory)) {
					File[] subFiles = dir.listFiles();
					if (subFiles != null) {
						for (File f : subFiles) {
							scanner.map(f.getAbsolutePath());
						}
					}
				}
			}
			packages = repoPackages;
			// Empty results are never cached, so a directory that later gains packages is
			// rescanned.
			if (!packages.isEmpty() && _enablePackageScanCaching) {
				_repoPackageMap.put(absDir, packages);
			}
		}
		return packages;
	}
	
	/**
	 * Read from the environment once and reused for the lifetime of this instance.
	 */
	private String getExtractPath() {
		if (_extractPath == null) {
			_extractPath = _environment.getPackageExtractPath();
		}
		return _extractPath;
	}
	
	private Catalog getWorkspaceCatalog() {
		return getWorkspaceCatalog(false);
	}
	
	/**
	 * Passing true forces a rescan of the search directories; otherwise the first scan is reused.
	 */
	private Catalog getWorkspaceCatalog(boolean refresh) {
		if (_workspaceCatalog == null || refresh) {
		    _workspaceCatalog = scanWorkspacePackages();
		}
		return _workspaceCatalog;
	}
	
	private static final Logger _logger = SenchaLogManager.getLogger();
	private static final String FRAMEWORK_PACKAGES_DIR = "framework.packages.dir";
	/**
	 * Maps a canonical directory to the packages found there; filled only while
	 * _enablePackageScanCaching is true.
	 */
	private static Map<String, Collection<Package>> _repoPackageMap = new HashMap<String, Collection<Package>>();
    private static boolean _enablePackageScanCaching = false;
	/**
	 * Maps a canonical repository directory to its LocalRepository; filled only while
	 * _enableLocalRepoCaching is true.
	 */
	private static Map<String, LocalRepository> _localRepos = new HashMap<String, LocalRepository>();
    private static boolean _enableLocalRepoCaching = false;
    private LocalRepository _localRepository;
	private final BuildEnvironment _environment;
	private Catalog _workspaceCatalog;
	private String _extractPath;
	private boolean _forcePackageExtract = false;

}
