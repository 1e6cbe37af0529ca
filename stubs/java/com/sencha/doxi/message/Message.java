// STAND-IN for the documentation library's message: an error or warning with its place.
package com.sencha.doxi.message;

import com.sencha.doxi.model.Location;

/**
 * STAND-IN: an error or warning of a build, printed as "[ERR] file:line: text".
 */
public class Message {

    public Message(boolean error, Location location, String text) {
        _error = error;
        _location = location;
        _text = text;
    }

    public boolean isError() {
        return _error;
    }

    /** The place and text, without the kind. */
    public String getDescription() {
        return (_location == null ? "" : _location + ": ") + _text;
    }

    @Override
    public String toString() {
        return (_error ? "[ERR] " : "[WRN] ") + getDescription();
    }

    private final boolean _error;
    private final Location _location;
    private final String _text;
}
