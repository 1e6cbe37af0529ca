/*
 * Debounces a delegate Runnable with a one-shot Swing timer. Each call to run starts or restarts
 * the countdown, so a burst of calls runs the delegate once, a delay after the last call. Swing
 * timers fire on the event dispatch thread, so the delegate runs there rather than on the caller's
 * thread.
 */
package com.sencha.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

public class DelayedRunnable implements Runnable {
    private Runnable _delegate;
    private final long _delay;
    private final TimeUnit _units;
    private Timer _timer;
    private ActionListener _listener;

    /**
     * The default delay is 1000 milliseconds.
     */
    public DelayedRunnable(Runnable delegate) {
        this(delegate, 1000);
    }

    public DelayedRunnable(Runnable delegate, long delay) {
        this(delegate, delay, TimeUnit.MILLISECONDS);
    }

        public DelayedRunnable(Runnable delegate, long delay, TimeUnit units) {
        _delegate = delegate;
        _delay = delay;
        _units = units;
        _listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runDelegate();
            }
        };
        // The delay is converted to milliseconds and cast to int, which is what the Swing Timer
        // accepts.
        _timer = new Timer((int) getMilliseconds(), _listener);
        _timer.setCoalesce(true);
        // A non-repeating timer fires once per start or restart.
        _timer.setRepeats(false);
        _timer.setInitialDelay((int) getMilliseconds());
    }

    private synchronized void runDelegate() {
        _delegate.run();
        // Stop the timer in case it is still marked as running.
        if (_timer.isRunning()) {
            _timer.stop();
        }
    }

    private synchronized long getMilliseconds() {
        return _units.toMillis(_delay);
    }

    @Override
    public synchronized void run() {
        // Restarting an active timer cancels the pending firing and begins the full delay again.
        if (!_timer.isRunning()) {
            _timer.start();
        } else {
            _timer.restart();
        }
    }

}
