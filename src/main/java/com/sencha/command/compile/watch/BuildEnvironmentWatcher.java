/*
 * Tracks build environments and watches their configuration on disk so that config edits trigger a
 * reload. Registering an environment puts a watch token on its config directory and on its JSON
 * config file, each path at most once. It then recurses into the cmd, framework and workspace
 * environments and, for app or package environments, into each required package. Any event on
 * those paths enqueues a BuildEnvironmentTrigger on the shared WatchProcessor, which calls
 * reloadBuildEnviornment and then setBuildEnviornment with the result.
 */
package com.sencha.command.compile.watch;

import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEvent;
import com.sencha.tools.watchers.FileEventHandler;
import com.sencha.tools.watchers.FileWatchToken;
import com.sencha.tools.watchers.FileWatcherService;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class BuildEnvironmentWatcher {
	private static final Logger 					_logger			= SenchaLogManager.getLogger();
	private BuildEnvironment						_environment;
	private FileWatcherService						_service;
	/**
	 * One handler is shared by every registered token; the event path is only logged, and each
	 * event queues a full environment reload.
	 */
	private FileEventHandler						_handler		= new BaseFileEventListener() {		
																		public void process(FileEvent input) {
																			_logger.debug("BuildEnvironment config change detected : {}", input.getPath());
																			_processor.enqueueTrigger(new BuildEnvironmentTrigger());
																		} 
																	};
	/**
	 * Keyed by path string, so a directory or config file shared by several environments is
	 * registered with the service only once.
	 */
	private Map<String,Boolean>						_registrationMap	= new HashMap<String, Boolean>();
	/**
	 * Stops the recursion in registerBuildEnvironment from visiting an environment twice when it
	 * is reachable from several others.
	 */
	private Map<BuildEnvironment, Boolean>			_environmentMap		= new HashMap<BuildEnvironment, Boolean>();
	private WatchProcessor							_processor;
	
	
	public BuildEnvironmentWatcher(WatchProcessor processor, FileWatcherService service) {
		_processor = processor;
		_service	= service;
	}
	
	public void setBuildEnviornment(BuildEnvironment be) {
		_environment = be;
		registerBuildEnvironment(be);
	}
	/**
	 * setBuildEnviornment must have been called first, because _environment is read with no null
	 * check; the reload uses the same directory and keeps only the build identity keys of the
	 * initial config.
	 */
	public BuildEnvironment reloadBuildEnviornment() {
		Configuration init			= _environment.getInitialConfig();
		Configuration newConfig 	= cleanConfig(init);
		String 		  dir			= _environment.getDirectory();
		return BuildEnvironment.load(newConfig, new File(dir));		
	}
	
	/**
	 * Copies an entry when its key starts with any prefix and its value is non-null; for example
	 * build.environment=production is kept, while app.name is dropped.
	 */
	public Configuration cleanConfig(Configuration initConfig) {
		Configuration newConfig = new Configuration();
		String[] prefixes = new String[] {"build.id", "build.name", "build.environment"};
		for(String key : initConfig.getData().keySet()) {
			for(String prefix : prefixes) {
				if(key.startsWith(prefix)) {
					Object val = initConfig.get(key);
					if(val != null) 
						newConfig.set(key, val);
				}
			}
		}
		return newConfig;
	}
	
	public void registerBuildEnvironment(BuildEnvironment be) {
		if(be == null) return;
		
		
		if(_environmentMap.containsKey(be)) {
			return;
		}
		_environmentMap.put(be, true);
		
		_logger.debug("Registering build environment {}", be.getEnvironmentName());
		String 		  configDir	= be.getConfigDirectory();
		if(!_registrationMap.containsKey(configDir)) {
			_registrationMap.put(configDir, true);
			
			_logger.debug("registering path {}", configDir);
			_service.registerToken(new FileWatchToken(configDir, _handler));
		}
		// The file is watched by its canonical path, but the dedup map is keyed by its plain
		// toString form.
		File configFile = be.getJsonConfigFile();
		if(!_registrationMap.containsKey(configFile.toString())) {
			_registrationMap.put(configFile.toString(), true);
			_logger.debug("registering config file {}", configFile);
			_service.registerToken(new FileWatchToken(PathUtil.getCanonicalPath(configFile), _handler));
		}
		registerBuildEnvironment(be.getCmdEnvironment());
		registerBuildEnvironment(be.getFrameworkEnvironment());
		registerBuildEnvironment(be.getWorkspaceEnvironment());
		if(be instanceof AppOrPackageEnvironment) {
			AppOrPackageEnvironment ape = (AppOrPackageEnvironment) be;
			for(PackageEnvironment pe : ape.getRequiredPackages()) {
				registerBuildEnvironment(pe);
			}
		}
	}
}
