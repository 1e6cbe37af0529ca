// STAND-IN for the documentation library's diagnostics: counts messages and hands them to a sink.
package com.sencha.core.diagnostic;

import com.sencha.doxi.message.Message;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

/**
 * STAND-IN: counts the errors and warnings reported to it and passes each message to its event
 * sink (by default one that logs it).
 */
public class MessageManager {

    public void report(Message message) {
        if (message.isError()) {
            _countErrors++;
        } else {
            _countWarnings++;
        }
        if (_eventSink != null) {
            _eventSink.add(message);
        }
    }

    public int getCountErrors() {
        return _countErrors;
    }

    public int getCountWarnings() {
        return _countWarnings;
    }

    public EventSink<Message> getEventSink() {
        return _eventSink;
    }

    public void setEventSink(EventSink<Message> eventSink) {
        _eventSink = eventSink;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private int _countErrors;
    private int _countWarnings;
    private EventSink<Message> _eventSink = new EventSink<Message>() {
        @Override
        public void add(Message message) {
            if (message.isError()) {
                _logger.error("{}", message.getDescription());
            } else {
                _logger.warn("{}", message.getDescription());
            }
        }
    };
}
