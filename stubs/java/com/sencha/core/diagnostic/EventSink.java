// STAND-IN for the documentation library's diagnostics: a receiver of events (messages).
package com.sencha.core.diagnostic;

/**
 * STAND-IN: receives events, one at a time.
 */
public interface EventSink<T> {

    void add(T event);

    /**
     * STAND-IN: a sink that passes each event on to two others.
     */
    class Tee<T> implements EventSink<T> {
        private final EventSink<T> _first;
        private final EventSink<T> _second;

        public Tee(EventSink<T> first, EventSink<T> second) {
            _first = first;
            _second = second;
        }

        /** Joins two sinks; a null one is left out. */
        public static <T> EventSink<T> join(EventSink<T> first, EventSink<T> second) {
            if (first == null) {
                return second;
            }
            return second == null ? first : new Tee<T>(first, second);
        }

        @Override
        public void add(T event) {
            _first.add(event);
            _second.add(event);
        }
    }
}
