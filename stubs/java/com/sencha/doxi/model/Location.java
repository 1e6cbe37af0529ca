// STAND-IN for the documentation library's source location.
package com.sencha.doxi.model;

/**
 * STAND-IN: a file, line (1-based) and column.
 */
public class Location {

    public Location(String file, int line, int col) {
        _file = file;
        _line = line;
        _col = col;
    }

    public String getFile() {
        return _file;
    }

    public int getSourceLine() {
        return _line;
    }

    public int getSourceColumn() {
        return _col;
    }

    @Override
    public String toString() {
        return _file + ":" + _line;
    }

    private final String _file;
    private final int _line;
    private final int _col;
}
