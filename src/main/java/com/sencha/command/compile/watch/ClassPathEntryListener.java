/*
 * Invalidates a class path scope and its entries on any file event, then queues a registration
 * refresh and a trigger for the changed path, marked deleted for DELETED events.
 */
package com.sencha.command.compile.watch;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEvent;

class ClassPathEntryListener extends BaseFileEventListener {
	private WatchProcessor	_processor;
	private ClassPathScope	_scope;
	
	public ClassPathEntryListener(WatchProcessor processor, ClassPathScope scope) {
		_processor = processor;
		setScope(scope);
	}
	
	@Override
    public void process(FileEvent fe) {
		ClassPathScope scope =getScope();
		scope.invalidate();
		scope.invalidateClassPathEntries();
		_processor.enqueueTrigger(new UpdateRegistrationTrigger());
		_processor.enqueueTrigger(new ClassPathEntryTrigger(fe.getPath(),fe.getType() == FileEvent.Type.DELETED, scope));
    }

	public ClassPathScope getScope() {
		return _scope;
	}

	/**
	 * CompileWatcher uses this to repoint an existing listener at a newer scope for the same path.
	 */
	public void setScope(ClassPathScope scope) {
		_scope = scope;
	}
}
