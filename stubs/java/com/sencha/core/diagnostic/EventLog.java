// STAND-IN for the documentation library's diagnostics: a sink that keeps the events it gets.
package com.sencha.core.diagnostic;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN: keeps every event in {@link #events}; in LOG mode it also logs each one.
 */
public class EventLog<T> implements EventSink<T> {

    public enum Mode { SILENT, LOG }

    public final List<T> events = new ArrayList<T>();

    public EventLog(Mode mode) {
        _mode = mode;
    }

    @Override
    public synchronized void add(T event) {
        events.add(event);
        if (_mode == Mode.LOG) {
            _logger.info("{}", event);
        }
    }

    public synchronized void clear() {
        events.clear();
    }

    private static final Logger _logger = LoggerFactory.getLogger(EventLog.class);
    private final Mode _mode;
}
