/*
 * Passes one changed style or watch file path to the web server's Sass responder, which
 * invalidates that file in its context. With no web server token nothing is invalidated, yet true
 * is still returned, so a rebuild follows either way. A null type is logged as sass.
 */
package com.sencha.command.compile.watch;

import com.sencha.ant.WebServerTask;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;

import org.slf4j.Logger;

public class SassChangeTrigger extends BasicWatchTrigger {
	private static final Logger _logger 	= SenchaLogManager.getLogger();
	private String 				_path;
	private CompilerContext.WatchFileType 		_type;
	
	public SassChangeTrigger(String path) {
		this(path, null);
	}
	public SassChangeTrigger(String path, CompilerContext.WatchFileType type) {
		super();
		_type 	= type;
		_path 	= path;
		String t = type == null ? "sass" : _type.toString();
		_logger.info("Detected change to {} entry: {}", t, path);
		
	}
		
	public boolean processTriggerAction(WatchContext context) {
		WebServerTask.WebServerToken token	= context.getWebServerToken();
		if(token != null) {
			token.getSassResponder().getContext().invalidateFile(_path);
		}
			
		
		return true;
	}
}
