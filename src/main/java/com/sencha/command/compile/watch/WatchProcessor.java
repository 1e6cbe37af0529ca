/*
 * Queue that receives watch triggers and can be stopped.
 */
package com.sencha.command.compile.watch;

public interface WatchProcessor {
	public void enqueueTrigger(BasicWatchTrigger trigger);
	public void stop();
}
