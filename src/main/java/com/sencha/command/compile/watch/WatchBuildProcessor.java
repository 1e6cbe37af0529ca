package com.sencha.command.compile.watch;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BlockingBuffer;
import com.sencha.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs triggers on one worker thread, batching them until the queue is quiet, then runs at most
 * one rebuild per batch.
 */
public class WatchBuildProcessor implements WatchProcessor{
	private static final Logger _logger = SenchaLogManager.getLogger();
	private WatchContext 			_context;
	private BlockingBuffer<BasicWatchTrigger>
									_triggers			= new BlockingBuffer<BasicWatchTrigger>();
	/**
	 * Quiet period in milliseconds: a batch runs only after 250 ms with no new trigger.
	 */
	private int						_buildDelayMsecs	= 250;
	private RebuildTrigger			_builder			= new RebuildTrigger();
	private Thread					_worker;
	private boolean					_running;
	public WatchBuildProcessor(WatchContext context) {
		_context	= context;
	}
	
	/**
	 * Add a trigger to the processing quueue so that it will be processed by the event thread.
	 * If any of the triggers request that a "Rebuild be started, one will be started once the
	 * queue is empty.  If another rebuild is already in progress, then it will be processed once
	 * the currently running build finishes
	 */
	public void enqueueTrigger(BasicWatchTrigger trigger) {
		try {
			_logger.debug("Adding watch trigger {}", trigger.getClass().getName());
			_triggers.put(trigger);
		} catch(Exception ex) {
			throw BasicException.raise(ex);
			
		}
	}
	
	/**
	 * This will cause the event-process thread to stop processing events.
	 */
	public void stop() {
		// The stop trigger goes through the same queue, so triggers queued earlier in its batch
		// still run; later ones and any rebuild are skipped.
		enqueueTrigger(new BasicWatchTrigger() {
			@Override
			public boolean doStop() {
				return true;
			}
		});
	}
	private void processWatchTriggers() {
		_logger.debug("watching for build triggers...");
		List<BasicWatchTrigger> triggers = new ArrayList<BasicWatchTrigger>();
		
		try {
			// Continuously process the trigger queue until we get a stop request.
			while(true) {
				
				// Accumulate all the triggers until there is no activity for buildDelay milliseconds.
				BasicWatchTrigger trigger = _triggers.poll(_buildDelayMsecs, TimeUnit.MILLISECONDS);
				
				if(trigger != null) {
					triggers.add(trigger);
					_logger.debug("Buffering watch trigger {}", trigger.getClass().getCanonicalName());
				} else if (triggers.size() > 0) {

					// Now process the triggers.
					boolean rebuild = false;
					for (BasicWatchTrigger t : triggers) {
						// Stop returns at once, so the rest of the batch and its rebuild are
						// dropped.
						if(t.doStop()) return;
						if(runTrigger(t)) rebuild=true;
					}
					
					// reset the triggers so that we can watch for more.
					triggers.clear();
					
					// Run the indicated rebuild if requested.
					if(rebuild) {
						runBuild();
						// Runs after every rebuild.
						System.gc();
					}
				}
			}
		} catch(ExInterrupted e) {
			if(_logger.isDebugEnabled()) {
				_logger.info("Watch trigger process thread interrupted");
			}
		} catch(InterruptedException ex) {
			if(_logger.isDebugEnabled()) {
				_logger.info("Watch trigger process thread interrupted");
			}
		} catch(Exception ex) {
			throw BasicException.raise(ex);
		}
	}
	/**
	 * Trigger errors are logged and count as no rebuild, so one failure does not end the loop.
	 */
	private boolean runTrigger(BasicWatchTrigger t) {
		try {
			_logger.debug("Processing watch trigger {}", t.getClass().getName());
			return t.processTriggerAction(_context);
		} catch(Exception ex) {
			_logger.error("Error during trigger processing : {}", ex.getMessage());
			if(_logger.isDebugEnabled()) {
				_logger.error(BasicException.stringify(ex));
			}
		}
		return false;
	}
	private void runBuild() {
		try {
			_logger.debug("running rebuild");
			_builder.processTriggerAction(_context);
		} catch(Exception ex) {
			_logger.error("Error during rebuild : {}", ex.getMessage());
			if(_logger.isDebugEnabled()) {
				_logger.error(BasicException.stringify(ex));
			}
			_logger.error("Build outputs may be unstable");
		}
	}
	public void run() {
		// Guards against running a second loop while one is active.
		if(_running) return;
		
		try {
			_running = true;
			processWatchTriggers();
		} finally {
			_running = false;
			if(_worker != null) 
				_worker = null;
		}
	}
	/**
	 * Starts one worker thread; the worker clears _worker when its loop ends, so start can be
	 * called again after that.
	 */
	public void start() {
		if(_worker == null) {
			_worker = ThreadUtil.spawn(new Runnable() {
				public void run() {
					WatchBuildProcessor.this.run();
				}
			});
		}
	}
	
}
