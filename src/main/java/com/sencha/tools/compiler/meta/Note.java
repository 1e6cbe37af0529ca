package com.sencha.tools.compiler.meta;

import com.sencha.tools.compiler.ast.js.Comment;
import com.sencha.util.LineEnding;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A "Note" describes the combined ast/js Comment. It is a more processed form
 * of a comment, readable after the comment tags are processed (comment start is
 * removed, gutter is trimmed, and Tags are separated from comment body).
 *
 */
public class Note {

    public Note(String value, int lineNumber) {
        this(value, lineNumber, 0);
    }

    public Note(String value, int lineNumber, int column) {
        super();
        this._column = column;
        this._lineNumber = lineNumber;
        this._isDoc = value.startsWith("/**");
        if (value.startsWith("/*")) {
            // Block text goes through LineEnding.CR.fixup before parseBlockComment splits it on
            // "\n".
            parseBlockComment(LineEnding.CR.fixup(value));
        } else if (value.startsWith("//")) {
            parseLineComment(value.substring(2));
        }
    }

    public Note(Comment comment) {
        // The comment's line is shifted up by one, and the column is left at 0.
        this(comment.getValue(), comment.getLine() + 1);
    }

    public int getColumn() {
        return _column;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public int getTagCount() {
        return _tags.size();
    }

    public Tag getTag(int index) {
        return _tags.get(index);
    }

    public List<Tag> getTags() {
        return _tags;
    }

    public boolean isDoc() {
        return _isDoc;
    }

    /**
     * Visits every tag and returns the number of tags of unknown kind.
     */
    public int visit(Tag.Visitor visitor) {
        // Counts tags whose name has no Kind, since Tag.visit returns false for those.
        int unknown = 0;
        for (Tag tag : _tags) {
            if (!tag.visit(visitor)) {
                ++unknown;
            }
        }
        return unknown;
    }

    /**
     * For block comments, we trim the start, finish, and gutter marks(*), and
     * shift any indentation farther left. Block comments have the following
     * form:
     * <pre>
     *      /*                     <== ignored (start)
     *       * A comment            <== gutter mark is trimmed               
     *       *
     *       *     Some [code] mark <== indentation is preserved
     *       *    down
     *       *  /                   <== ignored (finish)
     * </pre>
     *
     * @param value
     */
    private void parseBlockComment(String value) {
        //
        //  Remove the leading and trailing comment marks
        //  
        Matcher matcher = _trimRegex.matcher(value);
        matcher.matches();
        value = matcher.group(1);
        // String.split drops trailing empty strings, so blank lines at the end of the body never
        // reach the loops.
        String[] lines = value.split("\n");
        int indent = -1;
        //
        //  This loop does two things:
        //
        //      - Remove the leading gutter character
        //      - Track the smallest indentation found
        //
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            //
            //  Remove the gutter
            //
            matcher = _gutterRegex.matcher(line);
            // Strips leading whitespace and the first '*'. Lines without a gutter mark keep their
            // text unchanged.
            if (matcher.matches()) {
                line = matcher.group(1);
                lines[i] = line;
            }
            //
            //  Determine the index of the first non-blank character
            //
            int head = 0;
            boolean blank = true;
            for (; head < line.length(); ++head) {
                // isSpaceChar does not count a tab, so a line that begins with a tab has head 0
                // and is never blank.
                if (!Character.isSpaceChar(line.charAt(head))) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                lines[i] = "";
            } else {
                // indent becomes the smallest head among non-blank lines and stays -1 when every
                // line is blank. Heads 1, 5 and 4 give indent 1.
                if (indent < 0 || head < indent) {
                    indent = head;
                }
            }
        }
        //
        //  Re-assemble the tags and place into this note
        //
        String name = null;
        int begin = 0;
        boolean first = true;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.isEmpty()) {
                //
                //  If this blank is the leading line, just shift to one ahead
                //  otherwise leave it for later analysis.
                //
                if (first) {
                    // first only changes at a tag line. While it is true, every blank line moves
                    // begin past itself.
                    begin = i + 1;
                }
            } else {
                //
                //  If we have an indent, adjust lines for it
                //
                if (indent > 0) {
                    // Blank lines were set to "" and are skipped here, so every line reaching this
                    // point has at least indent characters.
                    line = line.substring(indent);
                    lines[i] = line;
                }
                //
                //  Is this the start of a new tag? If so, close out the prior tag
                //
                matcher = _tagRegex.matcher(line);
                if (matcher.matches()) {
                    //
                    //  Finish the prior (possibly anonymous) tag now.
                    //
                    parseTag(lines, begin, i, name);
                    begin = i;
                    name = matcher.group(1);
                    String remainder = matcher.group(2);
                    // With no inline text, the tag line becomes "", so later blank lines still
                    // advance begin.
                    first = remainder == null || remainder.length() == 0;
                    if (first) {
                        lines[i] = "";
                    } else {
                        lines[i] = remainder;
                    }
                }
            }
        }
        //
        //  If we were in a tag, then finish that tag as we
        //  reach the end of the comment block
        //
        parseTag(lines, begin, lines.length, name);
    }

    /**
     * The line comment may only contain a single Tag at its start.
     */
    private void parseLineComment(String value) {
        Matcher matcher = _tagRegex.matcher(value);
        if (matcher.matches()) {
            // The whole remainder must match a tag. Its text after the name becomes the tag's
            // single line.
            String[] lines = new String[]{matcher.group(2)};
            parseTag(lines, 0, 1, matcher.group(1));
        }
    }

    private void parseTag(String[] lines, int start, int end, String tag) {
        // Only trailing null or empty lines are dropped, and never past start.
        while (start < end && end > 0 && StringUtil.isNullOrEmpty(lines[end - 1])) {
            --end;
        }
        Tag t = new Tag(this, tag, lines, start, end);
        _tags.add(t);
    }

    private static Pattern regex(String pattern, int flags) {
        return Pattern.compile(pattern, flags);
    }

    private static Pattern regex(String pattern) {
        return Pattern.compile(pattern);
    }
    //
    // Local tracking
    //
    private static final Pattern _gutterRegex = regex("^\\s*\\*(.*)$");
    /**
     * "[@|#]" accepts '@', '|' or '#'. group(2) always participates, so it is empty rather than
     * null when no text follows the name.
     */
    private static final Pattern _tagRegex = regex("^\\s*[@|#]([a-z0-9_$\\-\\.]+)\\s*([^\\s]?.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern _trimRegex = regex("^\\/\\*+(.*)\\*+\\/$", Pattern.DOTALL | Pattern.MULTILINE);
    private final List<Tag> _tags = new ArrayList<Tag>();
    private final int _column;
    private final int _lineNumber;
    private final boolean _isDoc;
}
