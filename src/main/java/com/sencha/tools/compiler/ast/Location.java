/*
 * Mutable holder for a source position: a file name, a line, and two further int coordinates named
 * offset and position, each with a plain getter and setter that applies no checks.
 */
package com.sencha.tools.compiler.ast;

public class Location {

    //region Fields
    private int _line;
    /**
     * Like _line, these read as 0, and _fileName as null, until a setter runs.
     */
    private int _offset;
    private int _position;
    private String _fileName;
    //endregion

    //region Properties
    public int getLine() {
        return this._line;
    }

    public void setLine(int value) {
        this._line = value;
    }

    public int getOffset() {
        return this._offset;
    }

    public void setOffset(int value) {
        this._offset = value;
    }

    public int getPosition() {
        return this._position;
    }

    public void setPosition(int value) {
        this._position = value;
    }

    public String getFileName() {
        return this._fileName;
    }

    public void setFileName(String value) {
        this._fileName = value;
    }
    //endregion
}
