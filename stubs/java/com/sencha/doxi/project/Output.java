// STAND-IN for the documentation library's output: one named output file of a project.
package com.sencha.doxi.project;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sencha.core.diagnostic.MessageManager;
import com.sencha.doxi.Comment;
import com.sencha.doxi.message.Message;
import com.sencha.doxi.model.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * STAND-IN: writes the comments a builder collected to a JSON file
 * {"output": name, "comments": [{"file", "line", "doc", "tags": [{"tag", "name", ...}]}]}.
 */
public class Output {

    public Output(String name, File file, List<Comment> comments) {
        _name = name;
        _file = file;
        _comments = comments;
    }

    public MessageManager getMessageManager() {
        return _messages;
    }

    void write() {
        JsonObject root = new JsonObject();
        root.addProperty("output", _name);
        JsonArray list = new JsonArray();
        for (Comment comment : _comments) {
            list.add(comment.toJson());
        }
        root.add("comments", list);
        try {
            File dir = _file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            Files.write(_file.toPath(),
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            _messages.report(new Message(true, new Location(_file.getPath(), 0, 0), "Cannot write: " + e));
        }
    }

    private final String _name;
    private final File _file;
    private final List<Comment> _comments;
    private final MessageManager _messages = new MessageManager();
}
