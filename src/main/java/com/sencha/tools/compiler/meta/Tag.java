/*
 * Represents one tag taken from a parsed comment: a name (null for the untagged leading text) and
 * a window of lines in an array shared with sibling tags, given by a start index and a count. Text
 * access is lazy: getAll joins the window's lines, and getType reads a leading {type} from that
 * joined text, and both are cached after first use. Tags are dispatched by name through a lookup
 * table of Kind values to a Visitor, and visit returns false for a name with no Kind.
 */
package com.sencha.tools.compiler.meta;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tag {

    public static final Pattern _allRe = Pattern.compile("@cmd\\-(?:auto\\-dependency)");

    public static boolean detect(String s) {
        // Searches anywhere in the string for the auto-dependency marker, so callers can skip text
        // that lacks it; null yields false.
        return s != null && _allRe.matcher(s).find();
    }

    private boolean _processed = false;

    public boolean isProcessed() {
        return _processed;
    }

    public void setProcessed(boolean b) {
        this._processed = b;
    }

    public static interface Visitor {

        public void onAutoDependency(Tag tag);
    }

    public static enum Kind {

        AUTODEP {

            @Override
            public String getName() {
                return "cmd-auto-dependency";
            }

            @Override
            public void visit(Tag tag, Visitor visitor) {
                visitor.onAutoDependency(tag);
            }
        };

        public abstract String getName();

        public abstract void visit(Tag tag, Visitor visitor);
    }

    public Tag(Note note, String name, String[] lines, int begin, int end) {
        this._note = note;
        this._name = name;
        this._lines = lines;
        this._begin = begin;
        // The lines array is kept as given, not copied, so this tag sees only indices begin
        // through end-1 of it.
        this._count = end - begin;
    }

    public boolean isAnonymous() {
        return this._name == null;
    }

    public String getAll() {
        if (this._all == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this._count; ++i) {
                // Lines are joined with no separator, so a two-line body "a" and "b" yields "ab".
                sb.append(getLine(i));
            }
            this._all = sb.toString();
        }
        return this._all;
    }

    public Kind getKind() {
        return _kinds.get(getName());
    }

    public String getLine(int i) {
        if (i < this._count) {
            return this._lines[this._begin + i];
        }
        return null;
    }

    public int getLineCount() {
        return this._count;
    }

    public String getName() {
        return this._name;
    }

    public String getType() {
        if (this._type == null) {
            Matcher m = _typeRe.matcher(getAll());
            // An empty string records a failed match so the regex runs only once, and it is
            // reported as null; for text " {String} name" this yields "String".
            this._type = m.lookingAt() ? m.group(1) : "";
        }
        return this._type.length() == 0 ? null : this._type;
    }

    public boolean is(String name) {
        return isAnonymous() ? name == null : getName().equals(name);
    }

    public boolean visit(Visitor visitor) {
        Kind kind = getKind();
        if (kind == null) {
            return false;
        }
        kind.visit(this, visitor);
        return true;
    }
    //
    //  Local tracking
    //
    private static final Map<String, Kind> _kinds = new HashMap<String, Kind>() {
        {
            put(Kind.AUTODEP.getName(), Kind.AUTODEP);
        }
    };
    private final static Pattern _typeRe = Pattern.compile("^\\s*\\{([^}]+)\\}");
    private final String _name;
    private final String[] _lines;
    private final int _begin;
    private final int _count;
    private Note _note;
    private String _all;
    private String _type;
}
