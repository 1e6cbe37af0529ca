/*
 * Re-registers watches from the compiler's current context, pushes new tokens to the file service
 * and requests a rebuild.
 */
package com.sencha.command.compile.watch;

public class UpdateRegistrationTrigger extends BasicWatchTrigger {
	public boolean processTriggerAction(WatchContext context) {
		context.getCompileWatcher().registerContext(context.getCompileToken().getCompiler().getContext());
		context.getCompileWatcher().updateRegistration();
		return true;
	}
}
