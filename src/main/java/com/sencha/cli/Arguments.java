/*
 * Holds the command-line tokens of a run as a list with a cursor. push appends trimmed tokens and
 * expands '@file' references into one token per line, while peek, pull, unpull and remove work
 * relative to the cursor. The words 'and' and 'then', in any case, act as conjunctions: more and
 * the iterator stop in front of them, and pullConjunction steps over them between commands.
 * Pulling past the end yields null rather than throwing, except through mustPull.
 */
package com.sencha.cli;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.RegexUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class Arguments {
//<editor-fold defaultstate="collapsed" desc="Public Methods">
    public Arguments(final String... arguments) {
        push(arguments);
    } // <init>()

    /**
     * Whole-token, case-insensitive test, so 'AND' counts but 'android' does not.
     */
    public boolean atAnd() {
        var arg = peek();
        return (arg != null) && _andConjunctionRegex.matcher(arg).matches();
    } // atAnd()

    public boolean atConjunction() { return (atAnd() || atThen()); }

    public boolean atThen() {
        var arg = peek();
        return (arg != null) && _thenConjunctionRegex.matcher(arg).matches();
    } // atThen()

    /**
     * Conjunctions still count here: the cursor is at the end only once every token has been
     * pulled, and getRemainingCount includes them too.
     */
    public boolean atEnd() { return _pos == _arguments.size(); }
    public int getRemainingCount() { return _arguments.size() - _pos; }

    /**
     * Iterates only the tokens of the current command: hasNext is false at a conjunction or at the
     * end. Each next advances this object's own cursor, so iterating consumes the arguments.
     */
    public Iterator iterator() {
        return new Iterator() {
            @Override public boolean hasNext() { return more(); }
            @Override public Object next() { return pull(); }
            @Override public void remove() {
                throw new UnsupportedOperationException("Not supported");
            } // remove()
        }; // anon Iterator
    } // iterator()

    public boolean more() {
        var arg = peek();
        return (arg != null) && !_conjunctionRegex.matcher(arg).matches();
    } // more()

    /**
     * Raises ExArg with the given message, or with a generic one when message is null, instead of
     * returning null at the end.
     */
    public String mustPull(final String message) {
        var arg = pull();
        if(arg == null) {
            throw new ExArg((message == null) ? "Missing required argument" : message).raise();
        } // if
        return arg;
    } // mustPull()

    public String mustPull() {
        return mustPull(null);
    } // mustPull()

    /**
     * Looks offset tokens past the cursor without moving it; an index at or past the end gives
     * null.
     */
    public String peek(final int offset) {
        var index = _pos + offset;
        if(index < _arguments.size()) {
            return _arguments.get(index);
        } // if
        return null;
    } // peek()

    public String peek() { return peek(0); }

    /**
     * Deletes the token at cursor plus offset and shifts later tokens down; an index at or past
     * the end is ignored, and the cursor does not move.
     */
    public void remove(final int offset) {
        var index = _pos + offset;
        if(index < _arguments.size()) {
            _arguments.remove(index);
        } // if
    } // remove()

    public String pull() {
        if(_pos == _arguments.size()) {
            return null;
        } // if
        var arg = _arguments.get(_pos++);
        return arg;
    } // pull()

    /**
     * With pullThen true, any run of 'and' and 'then' tokens is skipped, and the result says
     * whether there was one. With it false, only 'and' tokens are skipped, and false comes back
     * both when none was there and when a 'then' follows; in the latter case the 'and' tokens stay
     * consumed. For 'and then build', false leaves the cursor on 'then' and true leaves it on
     * 'build'.
     */
    public boolean pullConjunction(final boolean pullThen) {
        if(pullThen) {
            if(atThen() || atAnd()) {
                while(atThen() || atAnd()) {
                    ++_pos;
                } // while
            } else {
                return false;
            } // if
        } else if(atAnd()) {
            while(atAnd()) {
                ++_pos;
            } // while
            if(atThen()) {
                return false;
            } // if
        } else {
            return false;
        } // if
        return true;
    } // pullConjunction()

    public Arguments push(final String... arguments) {
        for(String arg : arguments) {
            if( // if something to process
                (arg != null) &&
                (arg.trim().length() != 0)
            ) {
                if(arg.charAt(0) == '@') {
                    _logger.debug("found match for '@'");
                    arg = arg.substring(1);
                    if(arg.charAt(0) != '@') { // if not an escaped value
                        _logger.debug("reading file ''{}''",arg);
                        var lines = FileUtil.readFileLines(arg);
                        _logger.debug("read {} lines",lines.length);
                        for(String line : lines) {
                            _logger.debug("checking line ''{}''",line);
                            // A line starting with '#' after optional whitespace is a comment and
                            // is dropped. A second '#' directly after the first escapes it, so
                            // '##x' is pushed as '#x', while a lone '#' is dropped.
                            var matcher = _hashLineRegex.matcher(line);
                            if( // if a non # line or a starting char of #
                                !matcher.matches() ||
                                (!(line = matcher.group(1)).isEmpty() && line.charAt(0) == '#')
                            ) { // if processable line
                                _logger.debug("pushing line ''{}''",line);
                                push(line);
                            } // if
                        } // foreach
                        // The file reference itself is not stored as a token.
                        continue;
                    } // if not escaped
                } // if
                _arguments.add(arg.trim());
            } // if
        } // foreach
        return this;
    } // push()

    /**
     * Steps back one token; at the start it raises ExState instead of going negative.
     */
    public void unpull() {
        if(_pos > 0) {
            --_pos;
        } else {
            throw new ExState("Cannot unpull at start of arguments").raise();
        } // if
    } // unpull()

    /**
     * Shows only what is left from the cursor, space-joined, conjunctions included.
     */
    @Override public String toString() {
        var buffer = new StringBuilder();
        var first = true;
        for(int i=_pos,n=_arguments.size();i<n;++i) {
            if(first) {
                first = false;
            } else {
                buffer.append(' ');
            } // if
            buffer.append(_arguments.get(i));
        } // for
        return buffer.toString();
    } // toString()

    /**
     * Copies the stored arguments as they are and copies the cursor position.
     */
    public Arguments copy() {
        // The new list is separate, so a later push or remove on one copy leaves the other's
        // tokens alone.
        var newArgs = new Arguments();
        for(String arg : _arguments) {
            newArgs._arguments.add(arg);
        } // foreach
        newArgs._pos = _pos;
        return newArgs;
    } // copy()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Methods">
    private static Pattern newRegex(String regex) {
        return RegexUtil.getInstance().get("^"+regex+"$",Pattern.CASE_INSENSITIVE);
    } // newRegex()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Variables">
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * newRegex adds its own anchors, and the doubled '^' and '$' still match the whole line;
     * group(1) is everything after the first '#'.
     */
    private static final Pattern _hashLineRegex           = newRegex("^\\s*#(.*)$");
    /**
     * Unanchored, but used only with matches(), which requires the whole token to match.
     */
    private static final Pattern _andConjunctionRegex     = Pattern.compile("and",Pattern.CASE_INSENSITIVE);
    private static final Pattern _conjunctionRegex        = Pattern.compile("and|then",Pattern.CASE_INSENSITIVE);
    private static final Pattern _thenConjunctionRegex    = Pattern.compile("then",Pattern.CASE_INSENSITIVE);
    private final ArrayList<String> _arguments = new ArrayList<>();
    /**
     * Index of the next token to pull, from 0 up to the list size.
     */
    private int _pos;
//</editor-fold>
}
