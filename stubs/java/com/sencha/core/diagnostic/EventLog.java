// STAND-IN for the documentation library's diagnostics: a sink that keeps the events it gets.
package com.sencha.core.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN: keeps every event in {@link #events}, silently (the only mode its caller uses).
 */
public class EventLog<T> implements EventSink<T> {

    public enum Mode { SILENT }

    public final List<T> events = new ArrayList<T>();

    public EventLog(Mode mode) {
    }

    @Override
    public synchronized void add(T event) {
        events.add(event);
    }

    public synchronized void clear() {
        events.clear();
    }
}
