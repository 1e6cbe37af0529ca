/*
 * Implements the workspace subcommands init, install, upgrade and cleanup, each built by a factory
 * method on the outer class. Most of the work is delegated: a command creates another command
 * (generate, framework, app or package), attaches it under a name, points it at a build
 * environment with overrideBuildEnvironment, then calls execute. Install runs init first, then an
 * optional framework restore, then per-app installs. Upgrade walks the workspace, its apps and its
 * packages recursively. Workspace-based commands share _environment and _workspace through a base
 * class, and _environment must be set before the model is loaded.
 */
package com.sencha.command.workspace;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.app.AppCommands;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.framework.FrameworkCommands;
import com.sencha.command.framework.Model;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

@Doc("Commands to perform actions on the current workspace")
public class WorkspaceCommands extends BasePluginCommands {
	
	/**
	 * Holds the state shared by init, install and cleanup: the resolved workspace environment and
	 * the model parsed from its workspace.json.
	 */
	private abstract class BaseWorkspaceCommand extends BasePluginCommand {
		
		/**
		 * Must be assigned before getWorkspaceModel is called, because workspace.json is resolved
		 * against this environment.
		 */
		protected WorkspaceEnvironment _environment;
		protected Model.Workspace _workspace;
		
		public WorkspaceEnvironment getWorkspace() {
			// Scans from the command's current directory. A workspace environment is returned only
			// when the scanned configuration has a non-empty workspace.dir, and callers treat null
			// as "no workspace here".
			WorkspaceEnvironment we = WorkspaceEnvironment.scan(getBuildEnvironment().getCmdEnvironment(), getSenchaCommand().resolveFile("."));
			Configuration config = we == null ? new Configuration() : we.getConfig();
          	String workspacePath = ObjectUtil.toStringNotEmpty(config.get("workspace.dir"));
          	if (!StringUtils.isEmpty(workspacePath))
              	return we.getWorkspaceEnvironment();
          	else
              	return null;
		}
		
		/**
		 * Cleanup passes true. The no-argument overload passes false.
		 */
		protected Model.Workspace getWorkspaceModel(boolean includeIncompleteFws) {
			return Model.Workspace.load(_environment.getFile("workspace.json"), includeIncompleteFws);
		}
		
		protected Model.Workspace getWorkspaceModel() {
			return getWorkspaceModel(false);
		}
		
	}
	
	@Doc("Initializes your current directory as a Sencha Cmd workspace.")
	public class InitCommand extends BaseWorkspaceCommand {
		
		/**
		 * Splits an argument at its first '=', so "ext=/path/to/ext" yields the key "ext" and the
		 * path "/path/to/ext".
		 */
		private final Pattern _assignRe = Pattern.compile("^\\s*([^=]+)\\s*=\\s*(.+)\\s*$");
		
		/**
		 * Keyed by framework key, so giving the same key twice keeps only the last path.
		 */
		private Map<String, String> fwConfigs = new HashMap<String, String>();
		
		@Private
		@Doc("One or more framework key=path pairs to configure (e.g.: ext=/path/to/ext)")
		public void setAddFramework(final String fwConfig) {
			Matcher match = _assignRe.matcher(fwConfig);
			if (!match.matches())
				throw new ExArg("Invalid argument (should be 'fwKey=path'): {0}", fwConfig).raise();
			fwConfigs.put(match.group(1), match.group(2));
		}
		
		public void execute() {
			WorkspaceEnvironment we = getWorkspace();
			GeneratorCommands.WorkspaceCommand genWsCmd = getSenchaCommand().createGenerate().createWorkspace();
			genWsCmd.attach(getParent(), "generate");
			// METADATA mode makes the generator write the workspace metadata in both branches
			// below.
			genWsCmd.setMode(GeneratorCommands.WorkspaceMode.METADATA);
			// With no workspace, one is generated at the current directory using this command's
			// own environment. Otherwise the metadata is regenerated in the existing workspace
			// directory, with reload disabled.
			if(we == null) {
				String dir = getSenchaCommand().resolveFile(".").toString();
				_logger.info("Initializing empty workspace at " + dir);
				genWsCmd.overrideBuildEnvironment(getBuildEnvironment());
				genWsCmd.execute(getSenchaCommand().resolveFile(".").toString());
			} else {
				_logger.info("Using existing workspace at " + we.getDirectory());
				genWsCmd.overrideBuildEnvironment(we);
				genWsCmd.allowReload(false);
				genWsCmd.execute(we.getDirectory());
			}
			// Frameworks are added only after generation. getWorkspace is re-scanned on every
			// iteration, so each AddCommand sees the workspace that was just written.
			if(fwConfigs.entrySet().size() > 0) {
				for(Map.Entry<String, String> entry : fwConfigs.entrySet()) {
					FrameworkCommands.AddCommand addCmd = getSenchaCommand().createFramework().createAdd();
					addCmd.attach(getParent(), "add");
					addCmd.overrideBuildEnvironment(getWorkspace());
					addCmd.execute(entry.getValue(), null, entry.getKey());
				}
			}
		}
		
	}
	
	@Doc("Repopulate the missing pieces of any Sencha Cmd apps or frameworks in the current workspace")
	public class InstallCommand extends BaseWorkspaceCommand {
		
		/**
		 * Bound to the sencha.sdk.path configuration key through the setter annotation.
		 */
		private String _fwsDir;
		
		@ConfigKey("sencha.sdk.path")
		@Doc("Path to directory with multiple framework versions to restore from")
		public void setFrameworks(String fwsDir){
			_fwsDir = fwsDir;
		}
		
		public String getFrameworks(){
			return _fwsDir;
		}
		
		private boolean _shallow;
		
		@Doc("Perform a shallow install (workspace level only)")
		public void setShallow(boolean shallow) {
			_shallow = shallow;
		}
		
		/**
		 * An explicit frameworks argument takes precedence, and StringUtil.defaultString falls
		 * back to the configured _fwsDir when the argument is absent.
		 */
		public void execute(@Configures("frameworks") String frameworks) {
			setFrameworks(StringUtil.defaultString(frameworks, _fwsDir));
			
			// Unlike init, install never creates a workspace, so it stops when none is found.
			if(getWorkspace() == null)
				throw new ExState("No workspace found. Run 'sencha workspace init' first.");
			{
				// Init runs first so the workspace metadata is current. _environment is then
				// re-scanned so the restore and app steps work against the updated workspace.
				InitCommand initCmd =  WorkspaceCommands.this.createInit();
				initCmd.attach(getParent(), "init");
				initCmd.overrideBuildEnvironment(getWorkspace());
				initCmd.execute();
				_environment = getWorkspace();
			}
			
			// Restore runs only when a frameworks directory was supplied by argument or
			// configuration.
			if(!StringUtil.isNullOrEmpty(_fwsDir)) {
				FrameworkCommands.RestoreCommand restoreCmd = getSenchaCommand().createFramework().createRestore();
				restoreCmd.attach(getParent(), "restore");
				restoreCmd.overrideBuildEnvironment(_environment);
				restoreCmd.execute(_fwsDir);
			}
			
			if(!_shallow) {
				_workspace = getWorkspaceModel();
				
				// If current environment is an application environment, install only that application
				AppEnvironment appEnv =
					BuildEnvironment.load(new Configuration(), getSenchaCommand().resolveFile("."))
						.getAppEnvironment();
				
				// One app install command is reused for every app. Setting shallow keeps it from
				// reinstalling the workspace level that was just handled.
				AppCommands appCommands = getSenchaCommand().createApp();
				appCommands.attach(getParent(), "app");
				AppCommands.InstallCommand appInstallCmd = appCommands.createInstall();
				appInstallCmd.attach(appCommands, "install");
				appInstallCmd.setShallow(true);
				// When the current directory is itself an app, only that app is installed, and
				// workspace.json is not consulted.
				if (appEnv != null) {
					appInstallCmd.setTargetDirectory(appEnv.getDirectory());
					appInstallCmd.execute(null);
				} else if(_workspace.getApps() != null && _workspace.getApps().size() > 0) {
					// Warn in case apps still exist in workspace.json but not on disk
					int warnings = 0;
					// An entry is skipped with a warning when its directory is missing, it has no
					// app.json, its name is empty, or loading or installing throws. The warning
					// count drives the cleanup hint below.
					for(final String appDir : _workspace.getApps()) {
						File appRoot = _environment.getFile(appDir);
						appInstallCmd.setTargetDirectory(appRoot.getAbsolutePath());
						if (!appRoot.isDirectory()) {
				            _logger.warn("Directory '" + appDir + "' not found but registered as application.");
				            warnings++;
				            continue;
						}
						
						File appJson = new File(appRoot, "app.json");
						if (!appJson.isFile()) {
				            _logger.warn("Directory '" + appDir + "' has no app.json file.");
				            warnings++;
				            continue;
				        }
				        
				        try {
				        	com.sencha.tools.pkg.Model.Application.Data appModel = JsonUtil.loadJson(appJson, com.sencha.tools.pkg.Model.Application.Data.class);
				        	if(StringUtil.isNullOrEmpty(appModel.name)) {
				        		_logger.warn("While initializing app at: " + appDir + ": Can't determine app name, skipping.");
				        		warnings++;
				        	} else {
				        		// The command's working directory is switched to the app root
				        		// before installing, and it is not switched back afterwards.
				        		getSenchaCommand().setCwd(appRoot.getPath());
				        		appInstallCmd.execute(null);
				        	}
				        } catch(Exception ignore) {
				        	_logger.warn("Can't initialize app at " + appDir);
				        	warnings++;
				        }
				    }
					if(warnings > 0) {
						_logger.info("Consider running 'sencha workspace clean' to remove obsolete app entries from workspace.json");
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Works from the plain build environment rather than the workspace base class, and requires
	 * workspace.dir through validateCurrentConfig.
	 */
	@Doc("Performs an `upgrade` on all the applications and packages in the workspace.")
	public class UpgradeCommand extends BasePluginCommand {
		
		@Doc("Only upgrade the workspace metadata, skip apps and packages")
		public void setShallow(boolean shallow) {
			_shallow = shallow;
		}
		
		@Override
        public void validateCurrentConfig() {
    		// Rejects runs outside a workspace before execute is reached.
    		Configuration config = getConfiguration();
    		if (!config.has("workspace.dir")) {
    			throw new ExState("Please ensure this command was executed from a valid workspace directory");
    		}
            super.validateCurrentConfig();
    	}
		
		public void execute() {
			final WorkspaceEnvironment we = getBuildEnvironment().mustGetWorkspaceEnvironment();
			
			// The workspace-level upgrade target runs before the frameworks and apps are upgraded.
			doExecute("upgrade-workspace");
			
			FrameworkCommands.UpgradeCommand upgradeCmd = getSenchaCommand().createFramework().createUpgrade();
			upgradeCmd.attach(getParent(), "upgrade");
			upgradeCmd.overrideBuildEnvironment(we);
			upgradeCmd.setSilent(true);
			// Each framework path is made relative to the workspace directory and loses any
			// trailing separator, so a relative result such as "ext/" is passed as "ext".
			if (we.hasConfigProperty("ext.dir")) {
				upgradeCmd.execute("ext", StringUtils.removeEnd(PathUtil.getRelativePath(we.getDirectory(), we.getConfigProperty("ext.dir")), File.separator), "ext");
			}
			if (we.hasConfigProperty("touch.dir")) {
				upgradeCmd.execute("touch", StringUtils.removeEnd(PathUtil.getRelativePath(we.getDirectory(), we.getConfigProperty("touch.dir")), File.separator), "touch");
			}
			
			// A shallow upgrade stops after the workspace metadata and frameworks.
			if (!_shallow) {
				upgradeApps(we);
				upgradePkgs(we);
			}
		}
		
		/**
		 * Dispatches on the environment type. A workspace upgrades every app listed in
		 * workspace.json, an app upgrades itself, and a package upgrades the example apps it
		 * declares.
		 */
		private void upgradeApps(BuildEnvironment parentEnv) {
			if (parentEnv.isWorkspaceEnvironment()) {
				Model.Workspace workspace = Model.Workspace.load(parentEnv.getFile("workspace.json"));
				List<String> apps = workspace.getApps();
				if(null != apps && apps.size() > 0) {
					_logger.info("Upgrading metadata of " + apps.size() + " applications");
					for(String appPath : apps) {
						upgradeApp((AppEnvironment) BuildEnvironment.load(getBuildEnvironment().getInitialConfig(), parentEnv.getFile(appPath)));
					}
				}
			} else if (parentEnv.isAppEnvironment()) {
				upgradeApp(parentEnv.getAppEnvironment());
			} else if (parentEnv.isPackageEnvironment()) {
				final PackageEnvironment pkgEnv = parentEnv.getPackageEnvironment();
				if (pkgEnv.hasConfigProperty("package.example.path")) {
					// package.example.path is either a list stored as indexed keys plus "length"
					// or a single string. The list form is detected by its ".0" key, and the
					// "length" entry is skipped. Returning true continues the iteration.
					if (pkgEnv.hasConfigProperty("package.example.path.0")) {
						pkgEnv.getConfig().each("package.example.path.", new Configuration.Each() {
							public boolean each(String key, Object value) {
								if (!"length".equals(key) && value instanceof String) {
									findAndUpgradeApps(pkgEnv, (String)value);
								}
								return true;
							}
						});
					} else {
						findAndUpgradeApps(pkgEnv, pkgEnv.getConfigProperty("package.example.path"));
					}
				}
				// Each listed example app path is loaded, and entries that do not load as app
				// environments are ignored.
				if (pkgEnv.hasConfigProperty("package.example.apps")) {
					pkgEnv.getConfig().each("package.example.apps.", new Configuration.Each() {
						public boolean each(String key, Object value) {
							if (!"length".equals(key) && value instanceof String) {
								BuildEnvironment be = BuildEnvironment.load(pkgEnv.getInitialConfig(), (String)value);
								if (null != be && be.isAppEnvironment()) {
									upgradeApp(be.getAppEnvironment());
								}
							}
							return true;
						}
					});
				}
			}
		}
		
		private void findAndUpgradeApps(PackageEnvironment pkgEnv, String dir) {
			// Only immediate subdirectories are examined. listFiles returns null when dir does not
			// exist or is not a directory, and then nothing is upgraded.
			File[] apps = new File(dir).listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return PathUtil.isDirectory(pathname.getAbsolutePath());
				}
			});
			if (null != apps) {
				for (File appDir : apps) {
					BuildEnvironment be = BuildEnvironment.load(pkgEnv.getInitialConfig(), appDir);
					if (null != be && be.isAppEnvironment()) {
						upgradeApp(be.getAppEnvironment());
					}
				}
			}
		}
		
		/**
		 * preventRecursion is set on the app upgrade command, so nested packages are handled here
		 * by upgradePkgs instead.
		 */
		private void upgradeApp(AppEnvironment appEnv) {
			_logger.info("Upgrading metadata of application: " + appEnv.getEnvironmentName());
			AppCommands.UpgradeCommand upgradeCmd = getSenchaCommand().createApp().createUpgrade();
			upgradeCmd.attach(getParent(), "upgrade");
			upgradeCmd.overrideBuildEnvironment(appEnv);
			upgradeCmd.setPreventRecursion(true);
			upgradeCmd.setMinimal(appEnv.isMinimalMode());
			upgradeCmd.execute(null);
			upgradePkgs(appEnv);
		}
		
		/**
		 * Walks the workspace repository catalog but keeps only packages that have an extract path
		 * located under parentEnv's base directory. Framework environments are skipped, and
		 * everything else is treated as a package environment.
		 */
		private void upgradePkgs(final BuildEnvironment parentEnv) {
			com.sencha.tools.pkg.Model.Catalog catalog = parentEnv.getWorkspaceRepository().getCatalog();
			catalog.each(new com.sencha.tools.pkg.Model.Catalog.EachPackage() {
				public void onPackage(com.sencha.tools.pkg.Model.Package pkg) {
					if (null != pkg.getExtractPath() && FileUtil.isAParentOf(parentEnv.getBaseDir(), pkg.getExtractDir())) { 
						BuildEnvironment be = BuildEnvironment.load(getBuildEnvironment().getInitialConfig(), pkg.getExtractDir());
						if (null != be && !be.isFrameworkEnvironment()) {
							upgradePkg((PackageEnvironment) be);
						}
					}
				}
			});
		}
		
		/**
		 * upgradePkg, upgradeApps and upgradePkgs call one another. The recursion ends when a
		 * package declares no example apps and has no packages nested under its directory.
		 */
		private void upgradePkg(PackageEnvironment pkgEnv) {
			_logger.info("Upgrading metadata of package: " + pkgEnv.getEnvironmentName());
			com.sencha.command.pkg.UpgradeCommand upgradeCmd = getSenchaCommand().createPackage().createUpgrade();
			upgradeCmd.attach(getParent(), "upgrade");
			upgradeCmd.overrideBuildEnvironment(pkgEnv);
			upgradeCmd.execute();
			upgradeApps(pkgEnv);
			upgradePkgs(pkgEnv);
		}

		/**
		 * Defaults to a full upgrade that includes apps and packages.
		 */
		private boolean _shallow = false;
		
	};
	
	@Doc("Removes application entries in the workspace cfg file that no longer reference existing applications.")
	public class CleanupCommand extends BaseWorkspaceCommand {
		
		@Doc("Remove outdated app entries from workspace.json. Defaults to true.")
		public void setApps(boolean cleanApps) {
			_cleanApps = cleanApps;
		}
		
		@Doc("Remove outdated framework entries from workspace.json.")
		public void setFrameworks(boolean cleanFrameworks) {
			_cleanFrameworks = cleanFrameworks;
		}
		
		@Override
        public void validateCurrentConfig() {
    		Configuration config = getConfiguration();
    		if (!config.has("workspace.dir")) {
    			throw new ExState("Please ensure this command was executed from a valid workspace directory");
    		}
    		super.validateCurrentConfig();
    	}
		
		public void execute() {
			// Called explicitly, so a direct call to execute still refuses to run outside a
			// workspace.
			validateCurrentConfig();
			_environment = getWorkspace();
			// Loads the model with incomplete frameworks included, so that they can be checked for
			// removal below.
			_workspace = getWorkspaceModel(true);
			
			// An app entry is stale when its path, resolved against the workspace base directory,
			// is not a directory. All stale paths go to one cleanup-workspace run as a
			// comma-joined list such as "apps/a,apps/b". Nothing runs when none are stale.
			if(_cleanApps && _workspace.getApps() != null) {
				List<String> toRemove = new LinkedList<String>();
				for(String appPath : _workspace.getApps()) {
					if(!new File(_environment.getBaseDir(), appPath).isDirectory()) {
						toRemove.add(appPath);
					}
				}
				if(toRemove.size() > 0) {
					Map<String, Object> params = getParameters();
					params.put("workspace.cleanup.appsToRemove", StringUtils.join(toRemove, ","));
					_environment.execute("cleanup-workspace", params);
				}
			}
			
			if(_cleanFrameworks && _workspace.getFrameworks() != null) {
				for(Map.Entry<String, Model.LocalFrameworkDescriptor> fwEntry : _workspace.getFrameworks().entrySet()) {
					Model.LocalFrameworkDescriptor fw = fwEntry.getValue();
					// && binds tighter than ||. An entry is removed when it has no path, version
					// or pkg at all, or when it has a path that is not an existing directory. Each
					// removal is a separate framework-remove run keyed by the entry's name.
					if(StringUtils.isEmpty(fw.getPath()) && fw.getVersion() == null && fw.getPkg() == null
							|| !StringUtils.isEmpty(fw.getPath()) && !_environment.getFile(fw.getPath()).isDirectory()) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("args.workspaceJson", _environment.getFile("workspace.json"));
						params.put("args.fwKey", fwEntry.getKey());
						_environment.execute("framework-remove", params);
					}
				}
			}
		}
		
		/**
		 * By default cleanup prunes app entries only, and framework pruning must be requested.
		 */
		private boolean _cleanApps = true;
		private boolean _cleanFrameworks = false;
		
	}
	
	/**
	 * Each factory returns an inner instance bound to this outer object. Install uses createInit
	 * to run init before its own steps.
	 */
	public InitCommand createInit() {
		return new InitCommand();
	}
	
	public InstallCommand createInstall() {
		return new InstallCommand();
	}
	
	public UpgradeCommand createUpgrade() {
		return new UpgradeCommand();
	}
	
	public CleanupCommand createCleanup() {
		return new CleanupCommand();
	}
	
	/**
	 * A single logger shared by every inner command class.
	 */
	private final Logger _logger = SenchaLogManager.getLogger();
	
}
