// STAND-IN for the documentation library's builder: collects the comments of one output.
package com.sencha.doxi;

import com.sencha.core.diagnostic.MessageManager;
import com.sencha.doxi.message.Message;
import com.sencha.doxi.model.Location;
import com.sencha.doxi.processor.Recognizer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN: shows each source file to the registered recognizers and keeps the comments they
 * add. A detected place without a doc comment (a block ending on the line above) is a warning;
 * a file that cannot be read or recognized is an error.
 */
public class Builder {

    public void register(Recognizer[] recognizers) {
        _recognizers.addAll(Arrays.asList(recognizers));
    }

    public Comment addAutoDetectionAt(Location location) {
        Comment comment = new Comment(location);
        _comments.add(comment);
        return comment;
    }

    public MessageManager getMessageManager() {
        return _messages;
    }

    public List<Comment> getComments() {
        return _comments;
    }

    public void processFile(File file) {
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            _messages.report(new Message(true, new Location(file.getPath(), 0, 0), "Cannot read: " + e));
            return;
        }
        String[] lines = content.split("\r?\n", -1);
        int first = _comments.size();
        for (Recognizer recognizer : _recognizers) {
            recognizer.setBuilder(this);
            try {
                recognizer.beforeFile(file, content, lines);
            } catch (RuntimeException e) {
                _messages.report(new Message(true, new Location(file.getPath(), 0, 0), e.toString()));
            }
        }
        for (Comment comment : _comments.subList(first, _comments.size())) {
            comment.setDoc(docAbove(lines, comment.getLocation().getSourceLine()));
            if (comment.getDoc() == null && !comment.getTags().isEmpty()) {
                Tag tag = comment.getTag(0);
                _messages.report(new Message(false, comment.getLocation(),
                        "No doc comment for @" + tag.getTagName() + " " + tag.getName()));
            }
        }
    }

    // The text of a /** ... */ block that ends on the line before the 1-based line, or null.
    private static String docAbove(String[] lines, int line) {
        int end = line - 2;
        if (end < 0 || end >= lines.length || !lines[end].trim().endsWith("*/")) {
            return null;
        }
        for (int start = end; start >= 0; start--) {
            String text = lines[start].trim();
            if (text.startsWith("/**")) {
                StringBuilder doc = new StringBuilder();
                for (int i = start; i <= end; i++) {
                    String part = lines[i].trim().replaceAll("^/\\*\\*|\\*/$|^\\*", "").trim();
                    if (!part.isEmpty()) {
                        doc.append(doc.length() > 0 ? "\n" : "").append(part);
                    }
                }
                return doc.toString();
            }
            if (start < end && text.endsWith("*/")) {
                return null;
            }
        }
        return null;
    }

    private final List<Recognizer> _recognizers = new ArrayList<Recognizer>();
    private final List<Comment> _comments = new ArrayList<Comment>();
    private final MessageManager _messages = new MessageManager();
}
