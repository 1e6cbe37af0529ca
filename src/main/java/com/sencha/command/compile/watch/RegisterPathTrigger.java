/*
 * Queued request to watch another path through the context's CompileWatcher, with a listener from
 * the factory; it returns true, so its batch ends in a rebuild.
 */
package com.sencha.command.compile.watch;

import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.util.functional.Func;

public class RegisterPathTrigger extends BasicWatchTrigger {
	private String 										_path;
	private Func<String,BaseFileEventListener> 			_factory;
	
	public RegisterPathTrigger(String path, Func<String,BaseFileEventListener> factory) {
		_path = path;
		_factory = factory;
	}
	
	public boolean processTriggerAction(WatchContext context) {
		context.getCompileWatcher().registerPath(_path, _factory);
		return true;
	}
}
