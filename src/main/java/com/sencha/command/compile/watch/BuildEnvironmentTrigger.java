/*
 * Reloads the build environment after its configuration changes and points the compiler at the
 * result. It asks the context's BuildEnvironmentWatcher for a freshly loaded environment, narrows
 * it to the app environment when it is one, and stores it back on the watcher, which also watches
 * any new config paths. It then builds a CompilerContext from that environment's config, gives the
 * context and config to the compile commands, and returns true to request a rebuild.
 */
package com.sencha.command.compile.watch;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;

import org.slf4j.Logger;

public class BuildEnvironmentTrigger extends BasicWatchTrigger {
	private static final Logger _logger = SenchaLogManager.getLogger();
	public BuildEnvironmentTrigger() {
		super();
	}
	public boolean processTriggerAction(WatchContext watchContext) {
		_logger.debug("Reloading watch build envirionment");
		
		BuildEnvironmentWatcher 	watcher		= watchContext.getEnvWatcher();
		BuildEnvironment			newBe		= watcher.reloadBuildEnviornment();
		
		if(newBe instanceof AppEnvironment) {
			newBe = newBe.mustGetAppEnvironment();
		}
		
		watcher.setBuildEnviornment(newBe);
		
		CompilerContext  			context		= new CompilerContext(newBe.getConfig());
		context.setBuildEnvironment(newBe);
		
		CompileCommands	commands	= watchContext.getCompileCommands();
		
		_logger.debug("setting new context on compiler");
		
		commands.setContext(context);
		commands.setConfiguration(newBe.getConfig());
		
		_logger.debug("resetting compiler token");
		// Marking the token uninitialized and the compile context invalid makes the next build
		// start from the new context.
		watchContext.getCompileToken().setInitialized(false);
		
		watchContext.setCompileContextInvalid(true);
		
		return true;
	}
}
