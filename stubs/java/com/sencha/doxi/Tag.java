// STAND-IN for the documentation library's tag: one @tag of a doc comment.
package com.sencha.doxi;

import com.google.gson.JsonObject;
import com.sencha.doxi.model.Location;

/**
 * STAND-IN: a tag (name, place, and the optional name, type and default value it carries, with
 * the lines of the type and default value).
 */
public class Tag {

    public Tag(Comment comment, String tag, Comment source) {
        _tag = tag;
    }

    public String getTagName() {
        return _tag;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name, int line, int col) {
        _name = name;
        _nameLine = line;
    }

    public void setDefaultValue(String value) {
        _defaultValue = value;
    }

    public void setDefaultValueLocation(Location location) {
        _defaultValueLocation = location;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setTypeLocation(Location location) {
        _typeLocation = location;
    }

    public void setSourceLine(int line) {
        _line = line;
    }

    public void setSourceColumn(int col) {
        _col = col;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("tag", _tag);
        obj.addProperty("line", _line);
        obj.addProperty("column", _col);
        if (_name != null) {
            obj.addProperty("name", _name);
            obj.addProperty("nameLine", _nameLine);
        }
        if (_type != null) {
            obj.addProperty("type", _type);
        }
        if (_typeLocation != null) {
            obj.addProperty("typeLine", _typeLocation.getSourceLine());
        }
        if (_defaultValue != null) {
            obj.addProperty("default", _defaultValue);
        }
        if (_defaultValueLocation != null) {
            obj.addProperty("defaultLine", _defaultValueLocation.getSourceLine());
        }
        return obj;
    }

    private final String _tag;
    private int _line, _col, _nameLine;
    private String _name, _type, _defaultValue;
    private Location _typeLocation, _defaultValueLocation;
}
