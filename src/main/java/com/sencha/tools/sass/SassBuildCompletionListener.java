/*
 * Monitor-based latch that one thread blocks on until a build or update finishes. buildStarted
 * clears the completion flag. buildCompleted sets it, optionally with an error message, and wakes
 * the waiters. setData stores the result that waitForComplete returns.
 */
package com.sencha.tools.sass;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.Timeout;

import java.nio.channels.ClosedByInterruptException;

import org.slf4j.Logger;

public class SassBuildCompletionListener implements SassBuildListener {
	private static final Logger _logger = SenchaLogManager.getLogger();

	private boolean _completed;
	private String _exception;
	private Object _data;

	public synchronized void buildStarted() {
		_completed = false;
	}

	public synchronized void buildCompleted() {
		_completed = true;
		notifyAll();
	}

	public synchronized void buildCompleted(String exception) {
		_completed = true;
		_exception = exception;
		notifyAll();
	}

	public synchronized Object waitForComplete() {
		// Waits at most 90 seconds. An interrupt ends the wait early, clears any error and returns
		// whatever data is present, which may be null.
		Timeout to = Timeout.milliseconds(90000L);
		while (!_completed && !to.isExpired()) {
			try {
				to.waitFor(this);
			} catch (Exception ex) {
				if (ex instanceof InterruptedException || ex instanceof ExInterrupted || ex instanceof ClosedByInterruptException) {
					_exception = null;
					break;
				} else {
					new BasicException(ex).raise();
				}
			}
		}

		// A non-empty error message wins over any data that was set.
		if (!StringUtil.isNullOrEmpty(_exception)) {
			throw new ExBuild(_exception);
		}

		// Expiry only raises when no data arrived, so data set before the deadline is returned
		// even if completion was never signalled.
		if (_data == null && to.isExpired()) {
			throw new ExBuild("Timed out waiting for sass build completion");
		}

		return _data;
	}

	@Override
	public synchronized void setData(Object data) {
		_data = data;
	}
}
