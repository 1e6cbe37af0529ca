// STAND-IN for the documentation library's comment: a doc comment and its tags.
package com.sencha.doxi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sencha.doxi.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN: the tags found for one place in a source file, with the text of the doc comment
 * written just above it, if any.
 */
public class Comment {

    public Comment(Location location) {
        _location = location;
    }

    public Location getLocation() {
        return _location;
    }

    public List<Tag> getTags() {
        return _tags;
    }

    public String getDoc() {
        return _doc;
    }

    public void setDoc(String doc) {
        _doc = doc;
    }

    public void addTag(Tag tag) {
        _tags.add(tag);
    }

    public Tag addTagNoName(String tag, int line, int col) {
        Tag t = new Tag(this, tag, this);
        t.setSourceLine(line);
        t.setSourceColumn(col);
        addTag(t);
        return t;
    }

    public Tag addTagNoName(String tag, int line) {
        return addTagNoName(tag, line, 0);
    }

    public Tag addTagWithName(String tag, int line, int col, String name, int nameLine, int nameCol) {
        Tag t = addTagNoName(tag, line, col);
        t.setName(name, nameLine, nameCol);
        return t;
    }

    public Tag getTag(int index) {
        return _tags.get(index);
    }

    public Tag getLastTag() {
        return _tags.isEmpty() ? null : _tags.get(_tags.size() - 1);
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("file", _location.getFile());
        obj.addProperty("line", _location.getSourceLine());
        if (_doc != null) {
            obj.addProperty("doc", _doc);
        }
        JsonArray tags = new JsonArray();
        for (Tag tag : _tags) {
            tags.add(tag.toJson());
        }
        obj.add("tags", tags);
        return obj;
    }

    private final Location _location;
    private final List<Tag> _tags = new ArrayList<Tag>();
    private String _doc;
}
