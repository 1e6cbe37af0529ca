/*
 * Turns file events on extra watch paths into triggers for the WatchProcessor. A directory event
 * queues a RegisterPathTrigger that watches that directory with another listener of the same type.
 * File events are filtered by type, SASS keeping .scss and .css and RUBY keeping .rb, while any
 * other type passes every file. Each file that passes queues a SassChangeTrigger.
 */
package com.sencha.command.compile.watch;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEvent;
import com.sencha.util.functional.Func;

import java.io.File;

import org.slf4j.Logger;

public class SassEntryListener extends BaseFileEventListener {
	private static final Logger _logger = SenchaLogManager.getLogger();
	private WatchProcessor	_processor;
	private CompilerContext.WatchFileType _type;
	public SassEntryListener(WatchProcessor processor, CompilerContext.WatchFileType type) {
		_processor 		= processor;
		_type 			= type;
	}
	@Override
    public void process(FileEvent event) {
		String targetPath = event.getPath();
		// The directory check reads the disk, so a directory that has been deleted no longer
		// exists and falls through to the file branch.
		if(new File(targetPath).isDirectory()) {
			_processor.enqueueTrigger(new RegisterPathTrigger(targetPath, 
					new Func<String, BaseFileEventListener>() {
						public BaseFileEventListener map(final String path) {
							return new SassEntryListener(_processor, _type);
						}
					}));
		} else {
			switch(_type) {
			case SASS:
				if (targetPath.endsWith(".scss") || targetPath.endsWith(".css")) {
					_processor.enqueueTrigger(new SassChangeTrigger(targetPath, _type));
				}
				break;
			case RUBY:
				if (targetPath.endsWith(".rb")) {
					_processor.enqueueTrigger(new SassChangeTrigger(targetPath, _type));
				}
				break;
			default:
				_processor.enqueueTrigger(new SassChangeTrigger(targetPath, _type));
				break;
			}
		}
    }
}
