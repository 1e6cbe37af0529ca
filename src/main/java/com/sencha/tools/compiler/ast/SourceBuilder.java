/*
 * Turns a node tree into JavaScript text by visiting each node's optimized form and appending
 * tokens to one output buffer. print resets the printer's state and picks an entry point:
 * statements for a whole script, statement for a statement, and expr for anything else. statement
 * and expr write a node's comments, set the context fields, and dispatch through visit to the on*
 * method for that node's kind, which calls them again for its children. All text passes through
 * out, which adds a space only where two tokens would merge. _prec together with open and close
 * adds parentheses where precedence needs them, while _noIn, _declaration and _stmtStart guard
 * constructs that would parse differently. All of this state lives in fields, so one instance
 * prints one tree at a time.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.command.environment.UnicodeEscapes;
import com.sencha.tools.compiler.ast.js.*;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ScriptRuntime;

/**
 * Prints an AST back to JavaScript. Every node is printed through its optimized form, so the
 * replacements made by the optimizers and compressors show in the output. Pretty mode indents and
 * puts statements and object properties on their own lines; compact mode uses the fewest spaces,
 * can wrap lines at a given width and (usually) strips the comments.
 */
public class SourceBuilder extends BaseNodeVisitor<Object> {

    // precedence levels, loosest first
    private static final int P_COMMA = 0, P_ASSIGN = 1, P_COND = 2, P_OR = 3, P_AND = 4, P_BITOR = 5,
            P_BITXOR = 6, P_BITAND = 7, P_EQ = 8, P_REL = 9, P_SHIFT = 10, P_ADD = 11, P_MUL = 12,
            P_EXP = 13, P_UNARY = 14, P_POSTFIX = 15, P_CALL = 16, P_PRIMARY = 17;

    /**
     * Chooses between the two output modes; space and newline write nothing when it is false.
     */
    private boolean _pretty;
    private boolean _stripComments;
    /**
     * Target line width for compact output; null, zero or a negative value turns wrapping off, and
     * pretty mode ignores it.
     */
    private Integer _wrapLines;
    private UnicodeEscapes _unicodeEscapes = UnicodeEscapes.DefaultEscapes;

    /**
     * The buffer being written; print swaps in the caller's buffer for the duration of the call
     * and then puts the previous one back.
     */
    private StringBuilder _out;
    /**
     * Nesting depth; newline writes four spaces per level, and an inline line comment in pretty
     * mode indents one level deeper.
     */
    private int _indent;
    /** Precedence the expression being printed must reach to go without parentheses. */
    private int _prec;
    /** Set inside a for-loop initializer, where a bare `in` would read as a for-in. */
    private boolean _noIn;
    /** Set when the next function or class is printed as a declaration. */
    private boolean _declaration;
    /** Output position where the current statement (or arrow body) starts. */
    private int _stmtStart = -1;
    /**
     * Offset in _out where the current output line begins; maybeWrap measures line length from
     * here, and newline, wrapping and line comments move it.
     */
    private int _lineStart;
    /** Position of the last statement-ending semicolon, which may go before a closing brace. */
    private int _semiPos = -1;
    /**
     * Output length just after the last regular expression literal. out adds a space when an
     * identifier character would follow directly, so /x/g followed by in prints as /x/g in, not
     * /x/gin.
     */
    private int _regexEnd = -1;

    public void setPretty(boolean pretty) {
        _pretty = pretty;
    }

    public void setStripComments(boolean stripComments) {
        _stripComments = stripComments;
    }

    public void setWrapLines(Integer wrapLines) {
        _wrapLines = wrapLines;
    }

    public void setUnicodeEscapes(UnicodeEscapes unicodeEscapes) {
        _unicodeEscapes = unicodeEscapes;
    }

    /**
     * Prints into a fresh buffer and returns its text; a null node gives an empty string.
     */
    public String print(BaseNode node) {
        StringBuilder sb = new StringBuilder();
        print(node, sb);
        return sb.toString();
    }

    /**
     * Appends the source of the node: a whole script, a statement, or an expression.
     */
    public void print(BaseNode node, StringBuilder sb) {
        if (node == null) {
            return;
        }
        // Keeping the previous buffer lets a nested print write elsewhere and hand the outer
        // buffer back when it returns.
        StringBuilder was = _out;
        _out = sb;
        // Starting the line at the last newline already in sb makes wrapping measure the line that
        // the new text continues, not the whole buffer.
        _lineStart = sb.lastIndexOf("\n") + 1;
        _indent = 0;
        _prec = P_COMMA;
        _noIn = _declaration = false;
        // Every call starts from a neutral context, so leftovers from an earlier print cannot add
        // spaces, parentheses or a dropped semicolon. The context is: no statement start, no
        // recorded semicolon and no regex end.
        _stmtStart = _semiPos = _regexEnd = -1;
        try {
            BaseNode n = node.getOptimized();
            // A ScriptNode that is not a function is printed as its statement list. For a root
            // node, its own comments follow the statements, each on its own line, unless comments
            // are stripped.
            if (n instanceof ScriptNode && !(n instanceof FunctionNode)) {
                statements(((ScriptNode) n).getElements());
                if (n instanceof RootNode && !_stripComments) {
                    for (Comment c : n.getComments()) {
                        newline();
                        comment(c, true);
                    }
                }
                if (_pretty) {
                    newline();
                }
            } else if (!needsTerminator(n) || n instanceof ExpressionStatement || n instanceof VariableDeclaration
                    || n instanceof ReturnStatement || n instanceof ThrowStatement || n instanceof BreakStatement
                    || n instanceof ContinueStatement || n instanceof DoLoop || n instanceof ImportDeclaration
                    || n instanceof ExportDeclaration) {
                // Reached for statement forms. These are nodes that needsTerminator says take no
                // semicolon (named functions and classes, control flow, blocks) and the listed
                // kinds that do. statement prints their comments on their own line and adds the
                // semicolon when needed.
                statement(node);
            } else {
                // Any other node is printed as an expression without a semicolon. Because
                // _stmtStart is -1 here, atStatementStart is false, so no statement-start
                // parentheses are added.
                _declaration = n instanceof FunctionNode || n instanceof ClassDeclaration;
                expr(node, P_COMMA);
            }
        } finally {
            // Only the buffer is restored, even when visiting throws; the other fields keep
            // whatever values this print left.
            _out = was;
        }
    }

    // ---------------------------------------------------------------- output primitives

    private static boolean isIdChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '\\' || c > 127;
    }

    /** Appends a token, with a space where it would otherwise merge with the one before. */
    private void out(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        int len = _out.length();
        if (len > 0) {
            char a = _out.charAt(len - 1), b = s.charAt(0);
            // A space goes in for four cases. Two identifier characters meet: return then a gives
            // return a. Two pluses, minuses or slashes meet, which would read as ++, -- or a //
            // comment: a - -b. A < meets ! or a - meets >, which could form <!-- or -->. An
            // identifier character directly follows a regex literal.
            if ((isIdChar(a) && isIdChar(b)) || (a == b && (a == '+' || a == '-' || a == '/'))
                    || (a == '<' && b == '!') || (a == '-' && b == '>') || (len == _regexEnd && isIdChar(b))) {
                _out.append(' ');
            }
        }
        _out.append(s);
        // Compact output may only break the line after a single , ; or { token, so wrapping never
        // splits a token. terminator calls maybeWrap itself because it appends ; directly.
        if (s.length() == 1 && ",;{".indexOf(s.charAt(0)) >= 0) {
            maybeWrap();
        }
    }

    private void maybeWrap() {
        // The check runs after a token is written, so a line can run past the width until the next
        // break point. With _wrapLines 80, the first comma, semicolon or brace at or past column
        // 80 ends the line.
        if (!_pretty && _wrapLines != null && _wrapLines > 0 && _out.length() - _lineStart >= _wrapLines) {
            _out.append('\n');
            _lineStart = _out.length();
        }
    }

    /**
     * Compact mode writes no optional space; out still inserts the spaces that tokens need to stay
     * apart.
     */
    private void space() {
        if (_pretty) {
            _out.append(' ');
        }
    }

    /** Appends a token with a space on each side in pretty mode, e.g. {@code a = b}. */
    private void spaced(String s) {
        space();
        out(s);
        space();
    }

    private void newline() {
        // In compact mode statements and properties stay on one line; only wrapping and line
        // comments add breaks there.
        if (!_pretty) {
            return;
        }
        int len = _out.length();
        // Trailing spaces are trimmed first, so a space written just before a break, for example
        // by spaced, does not stay at the end of the line.
        while (len > 0 && _out.charAt(len - 1) == ' ') {
            len--;
        }
        _out.setLength(len);
        // No break is added at the very start of the buffer or right after an existing one, so
        // repeated calls leave no blank lines; indentation is then written afresh.
        if (len > 0 && _out.charAt(len - 1) != '\n') {
            _out.append('\n');
        }
        _lineStart = _out.length();
        for (int i = 0; i < _indent; i++) {
            _out.append("    ");
        }
    }

    private void terminator() {
        _out.append(';');
        // Remembers where this semicolon sits, so closeBrace can remove it if the next thing
        // written is a closing brace.
        _semiPos = _out.length() - 1;
        maybeWrap();
    }

    private void closeBrace() {
        int last = _out.length() - 1;
        // In compact mode, a semicolon directly before } is dropped because the brace already ends
        // the statement: {a();b();} becomes {a();b()}. The position and character checks confirm
        // nothing was written after that semicolon.
        if (!_pretty && last >= 0 && _semiPos == last && _out.charAt(last) == ';') {
            _out.setLength(last);
        }
        // Cleared so that a later brace cannot remove a semicolon recorded inside this block.
        _semiPos = -1;
        out("}");
    }

    private boolean open(int prec) {
        // Parentheses are needed when the node binds looser than its context requires. For a+b as
        // the left operand of *, onInfix passes P_MUL (12) and addition is P_ADD (11); since 11 <
        // 12, the result is (a+b)*c.
        if (prec < _prec) {
            out("(");
            return true;
        }
        return false;
    }

    private void close(boolean paren) {
        if (paren) {
            out(")");
        }
    }

    private boolean atStatementStart() {
        // True only when nothing has been written since the current statement or arrow body began.
        // That is where { would open a block and function or class would start a declaration.
        return _out.length() == _stmtStart;
    }

    // ---------------------------------------------------------------- comments

    private void comment(Comment c, boolean ownLine) {
        String value = c.getValue();
        if (value == null) {
            return;
        }
        out(value);
        if (c instanceof LineComment || !value.startsWith("/*")) {
            _out.append('\n');
            _lineStart = _out.length();
            if (_pretty && !ownLine) {
                for (int i = 0; i <= _indent; i++) {
                    _out.append("    ");
                }
            }
        } else if (ownLine) {
            // A block comment on its own line is followed by a line break in pretty mode; one
            // inside an expression is only followed by a space.
            newline();
        } else {
            space();
        }
    }

    private void comments(BaseNode orig, BaseNode n, boolean ownLine) {
        // Comments of the original node and of its optimized replacement are both printed, so
        // replacing a node does not lose them. The early test avoids building a list when neither
        // node has any comments.
        if (_stripComments || (orig.getComments().isEmpty() && (n == orig || n.getComments().isEmpty()))) {
            return;
        }
        List<Comment> list = new ArrayList<Comment>(orig.getComments());
        if (n != orig) {
            list.addAll(n.getComments());
        }
        for (Comment c : list) {
            comment(c, ownLine);
        }
        if (ownLine && !list.isEmpty()) {
            newline();
        }
    }

    // ---------------------------------------------------------------- statements and expressions

    private static boolean isEmpty(BaseNode n) {
        // Null, an empty expression, and an expression statement whose expression is missing or
        // optimizes to empty all count as empty, so they print nothing or a lone semicolon.
        return n == null || n instanceof EmptyExpression
                || (n instanceof ExpressionStatement && (((ExpressionStatement) n).getExpression() == null
                    || isEmpty(((ExpressionStatement) n).getExpression().getOptimized())));
    }

    private static boolean isBlock(BaseNode n) {
        // Only the Scope class itself counts; a subclass of Scope is not treated as a braced block
        // here.
        return n instanceof Block || (n != null && n.getClass() == Scope.class);
    }

    private static boolean isDebugger(BaseNode n) {
        // A keyword literal whose text already ends with ; carries its own terminator, so
        // needsTerminator adds none and the statement does not end in ;;.
        return n instanceof KeywordLiteral && ((KeywordLiteral) n).getValue() != null
                && ((KeywordLiteral) n).getValue().endsWith(";");
    }

    private static boolean isDeclaration(BaseNode n) {
        if (n instanceof FunctionNode) {
            FunctionNode fn = (FunctionNode) n;
            // Only a named standard function is a declaration; anonymous, arrow and member
            // functions print as expressions.
            return fn.getName() != null && fn.getFunctionType() == FunctionNode.FunctionType.Standard;
        }
        return n instanceof ClassDeclaration && ((ClassDeclaration) n).getName() != null;
    }

    private static boolean needsTerminator(BaseNode n) {
        if (n instanceof ExpressionStatement) {
            BaseNode e = ((ExpressionStatement) n).getExpression();
            return e == null || !isDebugger(e.getOptimized());
        }
        if (n instanceof ExportDeclaration) {
            BaseNode d = ((ExportDeclaration) n).getDeclaration();
            // export default function(){} and export class C{} end with a brace and take no
            // semicolon; other exports, such as export {a} or export var x, do take one.
            return d == null || !(d.getOptimized() instanceof FunctionNode || d.getOptimized() instanceof ClassDeclaration);
        }
        // A do loop ends with while(...) and a let node ends with its body expression, so both
        // take a semicolon even though a do loop is a Loop.
        if (n instanceof DoLoop || n instanceof LetNode) {
            return true;
        }
        // Anything else that ends in a statement or a brace, or that prints nothing, takes no
        // semicolon; every remaining node is an expression and takes one.
        return !(isDeclaration(n) || n instanceof IfStatement || n instanceof Loop || n instanceof SwitchStatement
                || n instanceof TryStatement || n instanceof LabeledStatement || n instanceof WithStatement
                || isBlock(n) || n instanceof EmptyExpression || n instanceof ErrorNode || n instanceof JumpNode
                || n instanceof Comment || isDebugger(n) || (n instanceof ScriptNode && !(n instanceof FunctionNode)));
    }

    private void statements(List<? extends BaseNode> list) {
        for (BaseNode orig : list) {
            // Statements that optimize to nothing are skipped entirely, so removed code leaves no
            // stray semicolon or blank line.
            if (orig != null && !isEmpty(orig.getOptimized())) {
                newline();
                statement(orig);
            }
        }
    }

    /** Prints one statement with its comments and its semicolon. */
    private void statement(BaseNode orig) {
        BaseNode n = orig.getOptimized();
        comments(orig, n, true);
        // A nested statement, such as one in a function body inside a for initializer, must not
        // inherit the for-initializer rule on in. The flag is therefore cleared here and restored
        // afterwards.
        boolean noIn = _noIn;
        _noIn = false;
        // Set before visiting, so onFunctionNode and onClassDeclaration know that a named function
        // or class is a declaration and skip the statement-start parentheses.
        _declaration = isDeclaration(n);
        // Taken after the comments are written, so comments do not count as output for
        // atStatementStart.
        _stmtStart = _out.length();
        _prec = P_COMMA;
        if (isEmpty(n)) {
            out(";");
        } else {
            visit(n);
            if (needsTerminator(n)) {
                terminator();
            }
        }
        _declaration = false;
        _noIn = noIn;
    }

    /** Prints an expression, in parentheses when it binds looser than prec. */
    private void expr(BaseNode orig, int prec) {
        if (orig == null) {
            return;
        }
        BaseNode n = orig.getOptimized();
        comments(orig, n, false);
        // The caller's level is restored after the child, so the next sibling is judged against
        // its own context rather than this one.
        int was = _prec;
        _prec = prec;
        visit(n);
        _prec = was;
    }

    /** The body of if, loops, with and labels: a block, a statement, or `;` when empty. */
    private void body(BaseNode orig) {
        BaseNode n = orig == null ? null : orig.getOptimized();
        // A block body keeps its opening brace on the same line, as in while (x) {.
        if (isBlock(n)) {
            space();
            statement(orig);
        } else if (isEmpty(n)) {
            // An empty body prints as ;, as in while(x);, because the statement slot cannot be
            // left blank.
            out(";");
        } else if (_pretty) {
            // A single non-block statement goes on its own line, one level deeper, in pretty mode.
            _indent++;
            newline();
            statement(orig);
            _indent--;
        } else {
            statement(orig);
        }
    }

    /** A braced block: a Block or Scope prints its statements, anything else is put in braces. */
    private void blockOf(BaseNode orig) {
        space();
        BaseNode n = orig == null ? null : orig.getOptimized();
        // Used for try, catch and finally bodies, which need braces, and for a then-branch that
        // onIfStatement must brace. A node that is not a block is wrapped as a block with one
        // statement.
        if (isBlock(n)) {
            statement(orig);
        } else {
            List<BaseNode> list = new ArrayList<BaseNode>();
            if (orig != null) {
                list.add(orig);
            }
            braces(list);
        }
    }

    private void braces(List<? extends BaseNode> list) {
        out("{");
        int len = _out.length();
        _indent++;
        statements(list);
        _indent--;
        // A block with nothing printed inside stays {} with no line break between the braces.
        if (_out.length() != len) {
            newline();
        }
        closeBrace();
    }

    /** Prints a comma-separated list, dropping elements optimized away to an EmptyExpression. */
    private void list(List<? extends BaseNode> list, boolean holes) {
        boolean first = true, hole = false;
        for (BaseNode orig : list) {
            if (orig == null) {
                continue;
            }
            BaseNode n = orig.getOptimized();
            // Only an element that was already an empty expression before optimization counts as
            // an array hole and keeps its comma. An element that merely optimized into an empty
            // expression is dropped.
            hole = holes && orig instanceof EmptyExpression;
            if (n instanceof EmptyExpression && !hole) {
                continue;
            }
            if (!first) {
                out(",");
                space();
            }
            first = false;
            // Each element is printed at assignment level, so a comma expression inside it gets
            // parentheses: f((a,b)).
            expr(orig, P_ASSIGN);
        }
        // A trailing hole needs one more comma, because JavaScript ignores a single trailing
        // comma. For elements a and a hole, the loop writes a, then the hole's comma with nothing
        // after it, and this line adds a second comma: [a,,] has length 2.
        if (hole) {
            out(",");
        }
    }

    private void parenList(List<? extends BaseNode> list) {
        out("(");
        list(list, false);
        out(")");
    }

    // ---------------------------------------------------------------- literals and names

    static String number(double d) {
        // NaN and Infinity are written as the divisions 0/0 and 1/0, which evaluate to them; other
        // values follow JavaScript's base-10 number-to-string rules. The sign is handled by
        // onNumberLiteral.
        if (Double.isNaN(d)) {
            return "0/0";
        }
        if (Double.isInfinite(d)) {
            return "1/0";
        }
        return ScriptRuntime.numberToString(d, 10);
    }

    private boolean escaped(char c) {
        // With no escape set configured, no character is escaped this way.
        return _unicodeEscapes != null && _unicodeEscapes.isSet(c);
    }

    private static void hex(StringBuilder sb, String prefix, int c, int width) {
        String h = Integer.toHexString(c).toUpperCase();
        sb.append(prefix);
        for (int i = h.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(h);
    }

    /** Escapes the configured non-ASCII characters of names, regular expressions and templates. */
    private String escapeText(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only characters above 127 can be escaped here, and the builder is created only at
            // the first one. When nothing is escaped, the original string is returned unchanged.
            if (c > 127 && escaped(c)) {
                if (sb == null) {
                    sb = new StringBuilder(s.substring(0, i));
                }
                hex(sb, "\\u", c, 4);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    String quote(String value, char q) {
        // Any quote character other than a single or double quote falls back to a double quote.
        if (q != '\'' && q != '"') {
            q = '"';
        }
        StringBuilder sb = new StringBuilder(value.length() + 2).append(q);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\u2028':
            // U+2028 and U+2029 are line terminators that older JavaScript does not allow inside
            // string literals, so they are always escaped.
            case '\u2029': hex(sb, "\\u", c, 4); break;
            case 0:
                // A \0 followed by a digit would read as an octal escape, so a NUL before a digit
                // becomes \x00. For example, NUL then 1 prints as \x001.
                boolean digit = i + 1 < value.length() && Character.isDigit(value.charAt(i + 1));
                sb.append(digit ? "\\x00" : "\\0");
                break;
            default:
                // Only the chosen quote character is escaped; the other quote is written as it is.
                if (c == q) {
                    sb.append('\\').append(c);
                } else if (escaped(c)) {
                    hex(sb, "\\u", c, 4);
                } else if (c < 0x20 || c == 0x7f) {
                    // Remaining control characters and DEL are written as two-digit \x escapes.
                    hex(sb, "\\x", c, 2);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append(q).toString();
    }

    @Override
    public void onStringLiteral(StringLiteral node) {
        out(quote(node.getValue() == null ? "" : node.getValue(), node.getQuoteCharacter()));
    }

    @Override
    public void onNumberLiteral(NumberLiteral node) {
        double d = node.getValue();
        // 1 / d < 0 tells -0 apart from 0, since 1/-0 is -Infinity. Negative values print as a
        // minus sign followed by the magnitude, and out spaces that sign from a preceding minus: x
        // - -1.
        if (d < 0 || (d == 0 && 1 / d < 0)) {
            // -1/0 is a division and needs P_MUL, while a finite negative needs unary level. For
            // example, (-2)**x gets parentheses because ** asks for P_POSTFIX on its left side.
            boolean p = open(Double.isInfinite(d) ? P_MUL : P_UNARY);
            out("-");
            out(number(-d));
            close(p);
        } else if (Double.isNaN(d) || Double.isInfinite(d)) {
            // 1/0 and 0/0 are divisions, so as the operand of a tighter operator they are
            // parenthesized: (1/0).x.
            boolean p = open(P_MUL);
            out(number(d));
            close(p);
        } else {
            // open only happens for a bare integer that a property access follows
            boolean p = open(P_PRIMARY);
            out(number(d));
            close(p);
        }
    }

    @Override
    public void onRegExpLiteral(RegExpLiteral node) {
        out("/" + escapeText(node.getValue()) + "/" + (node.getFlags() == null ? "" : node.getFlags()));
        // Records where the literal ends, so out keeps an identifier written right after it from
        // merging into the flags.
        _regexEnd = _out.length();
    }

    @Override
    public void onKeywordLiteral(KeywordLiteral node) {
        out(node.getValue());
    }

    @Override
    public void onName(Name node) {
        if (node.getValue() != null) {
            out(escapeText(node.getValue()));
        }
    }

    @Override
    public void onComputedName(ComputedName node) {
        out("[");
        expr(node.getExpr(), P_ASSIGN);
        out("]");
    }

    @Override
    public void onLabel(Label node) {
        out(node.getName());
    }

    @Override
    public void onEmptyExpression(EmptyExpression node) {
    }

    @Override
    public void onError(ErrorNode node) {
    }

    @Override
    public void onJumpNode(JumpNode node) {
    }

    @Override
    public void onLineComment(LineComment node) {
        comment(node, true);
    }

    @Override
    public void onBlockComment(BlockComment node) {
        comment(node, true);
    }

    @Override
    public void onTemplateLiteralExpression(TemplateLiteralExpression node) {
        // For a tagged template, the tag is printed at call level, and the whole expression is
        // parenthesized if its context needs more than that; an untagged template never is.
        boolean p = node.getOperand() != null && open(P_CALL);
        expr(node.getOperand(), P_CALL);
        out("`");
        for (BaseNode el : node.getElements()) {
            BaseNode n = el.getOptimized();
            // Elements that are neither portions nor substitutions are wrapped in ${...} so that
            // they still print as substitutions.
            if (n instanceof TemplateLiteralPortion || n instanceof TemplateSubstitution) {
                expr(el, P_COMMA);
            } else {
                // Written with append rather than out, because after text ending in a letter out
                // would put a space before $, and that space would become part of the template's
                // text.
                _out.append("${");
                expr(el, P_COMMA);
                out("}");
            }
        }
        _out.append('`');
        close(p);
    }

    @Override
    public void onTemplateLiteralPortion(TemplateLiteralPortion node) {
        if (node.getValue() != null) {
            // Portion text is appended raw, because out could put a space between it and the
            // preceding text and so change the template's value.
            _out.append(escapeText(node.getValue()));
        }
    }

    @Override
    public void onTemplateSubstitution(TemplateSubstitution node) {
        _out.append("${");
        expr(node.getExpr(), P_COMMA);
        out("}");
    }

    // ---------------------------------------------------------------- E4X (minimal)

    @Override
    public void onXmlLiteral(XmlLiteral node) {
        for (XmlFragment f : node.getElements()) {
            expr(f, P_PRIMARY);
        }
    }

    @Override
    public void onXmlFragment(XmlFragment node) {
        if (node.getValue() != null) {
            _out.append(node.getValue());
        }
    }

    @Override
    public void onXmlRef(XmlRef node) {
        out("@");
        if (node.getNamespace() != null) {
            expr(node.getNamespace(), P_PRIMARY);
            out("::");
        }
        out("*");
    }

    // ---------------------------------------------------------------- arrays and objects

    @Override
    public void onArrayLiteral(ArrayLiteral node) {
        out("[");
        list(node.getElements(), true);
        out("]");
    }

    @Override
    public void onArrayPattern(ArrayPattern node) {
        onArrayLiteral(node);
    }

    @Override
    public void onObjectPattern(ObjectPattern node) {
        onObjectLiteral(node);
    }

    @Override
    public void onObjectLiteral(ObjectLiteral node) {
        // At statement start, { would open a block, so the literal is parenthesized: ({a:1}).b.
        boolean p = atStatementStart();
        if (p) {
            out("(");
        }
        out("{");
        boolean first = true;
        _indent++;
        for (ObjectProperty orig : node.getElements()) {
            BaseNode n = orig.getOptimized();
            if (n instanceof EmptyExpression) {
                continue;
            }
            if (!first) {
                out(",");
            }
            first = false;
            // In pretty mode, each property goes on its own line with its comments above it.
            newline();
            comments(orig, n, true);
            int was = _prec;
            // Property values are printed at assignment level, so a comma expression used as a
            // value gets parentheses.
            _prec = P_ASSIGN;
            visit(n);
            _prec = was;
        }
        _indent--;
        if (!first) {
            newline();
        }
        out("}");
        close(p);
    }

    @Override
    public void onObjectProperty(ObjectProperty node) {
        Operators op = node.getOperator();
        BaseNode right = node.getRight() == null ? null : node.getRight().getOptimized();
        // Accessors and methods whose value is a function print in shorthand form, such as get
        // x(){...} or async *x(){...}, with the keyword, async and * written before the key.
        if ((op == Operators.GET || op == Operators.SET || op == Operators.METHOD) && right instanceof FunctionNode) {
            FunctionNode fn = (FunctionNode) right;
            if (op != Operators.METHOD) {
                out(op.getValue());
            } else if (fn.isAsync()) {
                out("async");
            }
            if (op == Operators.METHOD && fn.isGenerator()) {
                out("*");
            }
            expr(node.getLeft(), P_PRIMARY);
            functionTail(fn);
            return;
        }
        // Any other property prints as key: value; a property with no value prints only its key,
        // as in the shorthand {a}.
        expr(node.getLeft(), P_PRIMARY);
        if (node.getRight() != null) {
            out(":");
            space();
            expr(node.getRight(), P_ASSIGN);
        }
    }

    // ---------------------------------------------------------------- operators

    private static int precedence(Operators op) {
        // A null operator counts as primary, so it never causes parentheses.
        if (op == null) {
            return P_PRIMARY;
        }
        switch (op) {
        case COMMA: return P_COMMA;
        case OR: return P_OR;
        case AND: return P_AND;
        case BITOR: return P_BITOR;
        case BITXOR: return P_BITXOR;
        case BITAND: return P_BITAND;
        case EQ: case NE: case SHEQ: case SHNE: return P_EQ;
        case LT: case LE: case GT: case GE: case IN: case INSTANCEOF: return P_REL;
        case LSH: case RSH: case URSH: return P_SHIFT;
        case ADD: case SUB: return P_ADD;
        case MUL: case DIV: case MOD: return P_MUL;
        case EXP: return P_EXP;
        case GETPROP: return P_CALL;
        // Assignment operators are recognised by an enum name that begins with ASSIGN; any other
        // unlisted operator is treated as primary and never parenthesized.
        default: return op.name().startsWith("ASSIGN") ? P_ASSIGN : P_PRIMARY;
        }
    }

    @Override
    public void onInfix(Infix node) {
        Operators op = node.getOperator();
        int prec = precedence(op);
        // Assignment and ** group from the right, so the right operand may share the operator's
        // level while the left operand must bind tighter; other operators are the reverse. In
        // a-(b-c), the right side needs level 12 and subtraction is 11, so the parentheses stay,
        // while (a-b)-c prints as a-b-c.
        boolean right = prec == P_ASSIGN || prec == P_EXP;
        boolean p = open(prec);
        // Two cases need parentheses that precedence alone does not give. One is an in operator
        // inside a for initializer, where it would read as for-in. The other is an assignment
        // whose left side is an object literal at statement start, printed as ({a}=b), where {
        // would otherwise open a block.
        if (!p && ((_noIn && op == Operators.IN)
                || (prec == P_ASSIGN && atStatementStart() && node.getLeft() != null
                    && node.getLeft().getOptimized() instanceof ObjectLiteral))) {
            out("(");
            p = true;
        }
        // The left operand of ** is raised to postfix level, so a unary operand there is
        // parenthesized: (-a)**b.
        expr(node.getLeft(), prec == P_EXP ? P_POSTFIX : right ? prec + 1 : prec);
        if (op == Operators.COMMA) {
            out(",");
            space();
        } else if (op != null) {
            space();
            out(op.getValue());
            space();
        }
        expr(node.getRight(), right ? prec : prec + 1);
        close(p);
    }

    @Override
    public void onAssignment(Assignment node) {
        onInfix(node);
    }

    @Override
    public void onPropertyGet(PropertyGet node) {
        boolean p = open(P_CALL);
        BaseNode left = node.getLeft() == null ? null : node.getLeft().getOptimized();
        // A bare integer such as 5 followed by . would read as a decimal point. It is therefore
        // printed at a level no node reaches, which forces (5).toString. Numbers printed with a
        // dot or an exponent do not match the pattern and need no parentheses.
        boolean bareNumber = left instanceof NumberLiteral
                && number(((NumberLiteral) left).getValue()).matches("[0-9]+");
        expr(node.getLeft(), bareNumber ? P_PRIMARY + 1 : P_CALL);
        // A null operator means plain member access with a dot.
        out(node.getOperator() == null ? "." : node.getOperator().getValue());
        expr(node.getRight(), P_PRIMARY);
        close(p);
    }

    @Override
    public void onElementGet(ElementGet node) {
        boolean p = open(P_CALL);
        expr(node.getTarget(), P_CALL);
        out("[");
        expr(node.getElement(), P_COMMA);
        out("]");
        close(p);
    }

    @Override
    public void onUnary(Unary node) {
        Operators op = node.getOperator();
        String text = op == null ? "" : op.getValue();
        if (node.isPostfix()) {
            boolean p = open(P_POSTFIX);
            // The operand is printed at call level, so any looser operand is parenthesized.
            expr(node.getOperand(), P_CALL);
            out(text);
            close(p);
        } else {
            boolean p = open(P_UNARY);
            out(text);
            // Operators that start with a letter, such as typeof, get a space in pretty mode;
            // compact output relies on out, which adds a space only before an identifier
            // character.
            if (_pretty && Character.isLetter(text.isEmpty() ? ' ' : text.charAt(0))) {
                space();
            }
            expr(node.getOperand(), P_UNARY);
            close(p);
        }
    }

    @Override
    public void onConditionalExpression(ConditionalExpression node) {
        boolean p = open(P_COND);
        // The test is printed at || level, so an assignment, conditional or comma expression in it
        // is parenthesized; the branches accept assignments.
        expr(node.getTest(), P_OR);
        spaced("?");
        expr(node.getTrue(), P_ASSIGN);
        spaced(":");
        expr(node.getFalse(), P_ASSIGN);
        close(p);
    }

    @Override
    public void onParenthesizedExpression(ParenthesizedExpression node) {
        // Inside explicit parentheses, in is unambiguous again, so the for-initializer rule is
        // suspended for the contents.
        boolean noIn = _noIn;
        _noIn = false;
        out("(");
        expr(node.getExpression(), P_COMMA);
        out(")");
        _noIn = noIn;
    }

    /**
     * Follows the member, index and tag chain down the left side to see whether a call would come
     * right after new. A nested new ends the search, because the following argument list belongs
     * to that new.
     */
    private static boolean containsCall(BaseNode n) {
        n = n == null ? null : n.getOptimized();
        if (n instanceof NewExpression) {
            return false;
        }
        if (n instanceof FunctionCall) {
            return true;
        }
        if (n instanceof PropertyGet) {
            return containsCall(((PropertyGet) n).getLeft());
        }
        if (n instanceof ElementGet) {
            return containsCall(((ElementGet) n).getTarget());
        }
        return n instanceof TemplateLiteralExpression && containsCall(((TemplateLiteralExpression) n).getOperand());
    }

    @Override
    public void onFunctionCall(FunctionCall node) {
        boolean p = open(P_CALL);
        expr(node.getTarget(), P_CALL);
        parenList(node.getArguments());
        close(p);
    }

    @Override
    public void onNewExpression(NewExpression node) {
        boolean p = open(P_CALL);
        out("new");
        space();
        // A target that contains a call is parenthesized so the call stays inside it: new
        // (a.b())() rather than new a.b()(), which would construct a.b instead.
        expr(node.getTarget(), containsCall(node.getTarget()) ? P_PRIMARY + 1 : P_CALL);
        parenList(node.getArguments());
        if (node.getInitializer() != null) {
            space();
            expr(node.getInitializer(), P_PRIMARY);
        }
        close(p);
    }

    @Override
    public void onSpreadExpression(SpreadExpression node) {
        out("...");
        expr(node.getExpr(), P_ASSIGN);
    }

    @Override
    public void onRestParameter(RestParameter node) {
        out("...");
        expr(node.getTarget(), P_CALL);
    }

    @Override
    public void onDefaultParameter(DefaultParameter node) {
        boolean p = open(P_ASSIGN);
        expr(node.getName(), P_CALL);
        spaced("=");
        expr(node.getDefaultValue(), P_ASSIGN);
        close(p);
    }

    @Override
    public void onAwaitExpression(AwaitExpression node) {
        // await binds like a unary operator, so a looser operand is parenthesized: await (a||b).
        boolean p = open(P_UNARY);
        out("await");
        space();
        expr(node.getExpr(), P_UNARY);
        close(p);
    }

    @Override
    public void onYieldStatement(YieldStatement node) {
        // yield sits at assignment level, so it is parenthesized inside any tighter operator:
        // (yield x)+1.
        boolean p = open(P_ASSIGN);
        out("yield");
        if (node.getValue() != null) {
            space();
            expr(node.getValue(), P_ASSIGN);
        }
        close(p);
    }

    @Override
    public void onArrayComprehension(ArrayComprehension node) {
        out("[");
        expr(node.getResult(), P_ASSIGN);
        for (BaseNode loop : node.getLoops()) {
            space();
            expr(loop, P_PRIMARY);
        }
        if (node.getFilter() != null) {
            spaced("if");
            out("(");
            expr(node.getFilter(), P_COMMA);
            out(")");
        }
        out("]");
    }

    @Override
    public void onArrayComprehensionLoop(ArrayComprehensionLoop node) {
        forInHead(node.isForEach(), node.getIterator(), "in", node.getIteratedObject());
    }

    // ---------------------------------------------------------------- functions and classes

    private void functionTail(FunctionNode fn) {
        parenList(fn.getParams());
        space();
        functionBody(fn.getBody());
    }

    private void functionBody(BaseNode orig) {
        BaseNode body = orig == null ? null : orig.getOptimized();
        if (isBlock(body)) {
            braces(((NodeContainer<?>) body).getElements());
        } else {
            // expression closure: printed as a standard body
            out("{");
            out("return");
            space();
            expr(orig, P_COMMA);
            terminator();
            // In compact mode, closeBrace drops the semicolon written just before it, giving
            // {return x}.
            closeBrace();
        }
    }

    private void memberFunction(FunctionNode fn) {
        // Modifiers are written in the order static, async, *, followed by the name; out separates
        // the word modifiers from a following name.
        if (fn.isStatic()) {
            out("static");
        }
        if (fn.isAsync()) {
            out("async");
        }
        if (fn.isGenerator()) {
            out("*");
        }
        expr(fn.getName(), P_PRIMARY);
        functionTail(fn);
    }

    @Override
    public void onFunctionNode(FunctionNode fn) {
        boolean decl = _declaration;
        // Cleared before visiting the body, so functions nested inside do not inherit the
        // declaration flag.
        _declaration = false;
        if (fn.getFunctionType() == FunctionNode.FunctionType.Arrow) {
            // Arrow functions sit at assignment level, so as the operand of a tighter operator
            // they are parenthesized: (()=>1)().
            boolean p = open(P_ASSIGN);
            if (fn.isAsync()) {
                out("async");
                space();
            }
            // Parameters are always written in parentheses, even when there is only one.
            parenList(fn.getParams());
            spaced("=>");
            BaseNode body = fn.getBody() == null ? null : fn.getBody().getOptimized();
            if (isBlock(body)) {
                braces(((NodeContainer<?>) body).getElements());
            } else {
                int was = _stmtStart;
                // An expression body counts as a statement start, so an object literal body gets
                // parentheses and prints as ()=>({a:1}) rather than as a block.
                _stmtStart = _out.length();
                expr(fn.getBody(), P_ASSIGN);
                _stmtStart = was;
            }
            close(p);
        } else if (fn.getFunctionType() == FunctionNode.FunctionType.Member) {
            memberFunction(fn);
        } else {
            // A function expression at the start of a statement would be read as a declaration, so
            // it is parenthesized, as in (function(){})(). A declaration, flagged by statement, is
            // not.
            boolean p = !decl && atStatementStart();
            if (p) {
                out("(");
            }
            if (fn.isAsync()) {
                out("async");
            }
            out("function");
            if (fn.isGenerator()) {
                out("*");
            }
            if (fn.getName() != null) {
                space();
                expr(fn.getName(), P_PRIMARY);
            }
            functionTail(fn);
            close(p);
        }
    }

    @Override
    public void onClassDeclaration(ClassDeclaration node) {
        // Same rule as for functions: a class expression at statement start is parenthesized, and
        // the flag is cleared so that nested code does not see it.
        boolean p = !_declaration && atStatementStart();
        _declaration = false;
        if (p) {
            out("(");
        }
        out("class");
        // out supplies the space between class and the name, and between extends and the
        // superclass, because both sides are words.
        expr(node.getName(), P_PRIMARY);
        if (node.getSuperClass() != null) {
            out("extends");
            expr(node.getSuperClass(), P_CALL);
        }
        space();
        out("{");
        _indent++;
        boolean any = false;
        if (node.getElements() != null) {
            for (BaseNode orig : node.getElements()) {
                if (orig != null && !isEmpty(orig.getOptimized())) {
                    any = true;
                    newline();
                    BaseNode n = orig.getOptimized();
                    comments(orig, n, true);
                    // Function members are passed straight to memberFunction, so they print as
                    // methods whatever their function type.
                    if (n instanceof FunctionNode) {
                        memberFunction((FunctionNode) n);
                    } else {
                        expr(orig, P_COMMA);
                    }
                }
            }
        }
        _indent--;
        if (any) {
            newline();
        }
        out("}");
        close(p);
    }

    @Override
    public void onGetAccessor(GetAccessor node) {
        if (node.isStatic()) {
            out("static");
        }
        out("get");
        expr(node.getName(), P_PRIMARY);
        out("()");
        space();
        functionBody(node.getBody());
    }

    @Override
    public void onSetAccessor(SetAccessor node) {
        if (node.isStatic()) {
            out("static");
        }
        out("set");
        expr(node.getName(), P_PRIMARY);
        out("(");
        expr(node.getParameter(), P_ASSIGN);
        out(")");
        space();
        functionBody(node.getBody());
    }

    // ---------------------------------------------------------------- statements

    @Override
    public void onRootNode(RootNode node) {
        statements(node.getElements());
    }

    @Override
    public void onScriptNode(ScriptNode node) {
        statements(node.getElements());
    }

    @Override
    public void onScope(Scope node) {
        braces(node.getElements());
    }

    @Override
    public void onBlock(Block node) {
        braces(node.getElements());
    }

    @Override
    public void onExpressionStatement(ExpressionStatement node) {
        // also reached in expression position, when a rewrite replaced an expression with a
        // parsed statement
        expr(node.getExpression(), _prec);
    }

    @Override
    public void onVariableDeclaration(VariableDeclaration node) {
        out(node.getKeyword());
        List<BaseNode> vars = new ArrayList<BaseNode>(node.getVariables());
        if (_pretty) {
            _out.append(' ');
        }
        // Each declarator is printed at assignment level, so a comma expression in an initializer
        // is parenthesized.
        list(vars, false);
    }

    @Override
    public void onVariableInitializer(VariableInitializer node) {
        expr(node.getTarget(), P_CALL);
        BaseNode init = node.getInitializer() == null ? null : node.getInitializer().getOptimized();
        // An initializer that optimized to nothing is left out, so the declarator prints as just
        // its name.
        if (init != null && !(init instanceof EmptyExpression)) {
            spaced("=");
            expr(node.getInitializer(), P_ASSIGN);
        }
    }

    @Override
    public void onLetNode(LetNode node) {
        out("let");
        space();
        out("(");
        if (node.getVariables() != null) {
            list(node.getVariables().getVariables(), false);
        }
        out(")");
        space();
        expr(node.getBody(), P_ASSIGN);
    }

    /**
     * True when this then-branch, printed unbraced and followed by else, would let the else attach
     * to an if inside it. That covers an if with no else or an empty else, an else-if chain that
     * ends that way, and such an if at the end of a label, with or loop body. A do loop is
     * excluded because while closes its body.
     */
    private boolean danglingIf(BaseNode n) {
        n = n == null ? null : n.getOptimized();
        if (n instanceof IfStatement) {
            IfStatement s = (IfStatement) n;
            return s.getElse() == null || isEmpty(s.getElse().getOptimized()) || danglingIf(s.getElse());
        }
        if (n instanceof LabeledStatement) {
            return danglingIf(((LabeledStatement) n).getStatement());
        }
        if (n instanceof WithStatement) {
            return danglingIf(((WithStatement) n).getStatement());
        }
        return n instanceof Loop && !(n instanceof DoLoop) && danglingIf(((Loop) n).getBody());
    }

    @Override
    public void onIfStatement(IfStatement node) {
        out("if");
        space();
        out("(");
        expr(node.getCondition(), P_COMMA);
        out(")");
        BaseNode elseNode = node.getElse() == null ? null : node.getElse().getOptimized();
        boolean hasElse = elseNode != null && !isEmpty(elseNode);
        // For example, if(a){if(b)x()}else y() keeps its braces; without them the else would
        // belong to if(b).
        if (hasElse && danglingIf(node.getThen())) {
            blockOf(node.getThen());
        } else {
            body(node.getThen());
        }
        if (hasElse) {
            BaseNode then = node.getThen() == null ? null : node.getThen().getOptimized();
            // After a block or a braced then-branch, else stays on the line of the closing brace;
            // otherwise it starts a new line in pretty mode.
            if (isBlock(then) || (hasElse && danglingIf(node.getThen()))) {
                space();
            } else {
                newline();
            }
            out("else");
            // An else if is printed as a chain: the nested if follows else directly rather than on
            // its own indented line.
            if (elseNode instanceof IfStatement) {
                space();
                statement(node.getElse());
            } else {
                body(node.getElse());
            }
        }
    }

    @Override
    public void onLoop(Loop node) {
        body(node.getBody());
    }

    @Override
    public void onWhileLoop(WhileLoop node) {
        out("while");
        space();
        out("(");
        expr(node.getCondition(), P_COMMA);
        out(")");
        body(node.getBody());
    }

    @Override
    public void onDoLoop(DoLoop node) {
        out("do");
        body(node.getBody());
        // The while goes on the same line as the brace of a block body and on a new line
        // otherwise; the closing semicolon comes from needsTerminator.
        if (isBlock(node.getBody() == null ? null : node.getBody().getOptimized())) {
            space();
        } else {
            newline();
        }
        out("while");
        space();
        out("(");
        expr(node.getCondition(), P_COMMA);
        out(")");
    }

    @Override
    public void onForLoop(ForLoop node) {
        out("for");
        space();
        out("(");
        boolean noIn = _noIn;
        // Only the initializer is printed with the in rule, so for((a in b);;) is parenthesized
        // while the condition and increment are not.
        _noIn = true;
        expr(node.getInitializer(), P_COMMA);
        _noIn = noIn;
        out(";");
        // Missing or empty parts print as nothing between the semicolons: for(;;).
        if (!isEmpty(node.getCondition() == null ? null : node.getCondition().getOptimized())) {
            space();
            expr(node.getCondition(), P_COMMA);
        }
        out(";");
        if (!isEmpty(node.getIncrement() == null ? null : node.getIncrement().getOptimized())) {
            space();
            expr(node.getIncrement(), P_COMMA);
        }
        out(")");
        body(node.getBody());
    }

    private void forInHead(boolean each, BaseNode iterator, String keyword, BaseNode object) {
        out("for");
        if (each) {
            out("each");
        }
        space();
        out("(");
        boolean noIn = _noIn;
        _noIn = true;
        // The iterator is printed at call level with the in rule on, so an in expression inside it
        // is parenthesized rather than read as the loop's own in.
        expr(iterator, P_CALL);
        _noIn = noIn;
        space();
        out(keyword);
        space();
        expr(object, P_COMMA);
        out(")");
    }

    @Override
    public void onForInLoop(ForInLoop node) {
        forInHead(node.isForEach(), node.getIterator(), "in", node.getIteratedObject());
        body(node.getBody());
    }

    @Override
    public void onForOfLoop(ForOfLoop node) {
        forInHead(false, node.getIterator(), "of", node.getIteratedObject());
        body(node.getBody());
    }

    @Override
    public void onSwitchStatement(SwitchStatement node) {
        out("switch");
        space();
        out("(");
        expr(node.getExpr(), P_COMMA);
        out(")");
        space();
        out("{");
        _indent++;
        for (SwitchCase orig : node.getElements()) {
            // Cases optimized away are skipped; each remaining case goes on its own line, with its
            // statements one level deeper.
            if (orig.getOptimized() instanceof EmptyExpression) {
                continue;
            }
            newline();
            comments(orig, orig.getOptimized(), true);
            visit(orig.getOptimized());
        }
        _indent--;
        newline();
        // In compact mode, closeBrace can drop the final semicolon of the last case's statement.
        closeBrace();
    }

    @Override
    public void onSwitchCase(SwitchCase node) {
        if (node.getExpression() == null) {
            out("default");
        } else {
            out("case");
            _out.append(' ');
            expr(node.getExpression(), P_COMMA);
        }
        out(":");
        _indent++;
        statements(node.getElements());
        _indent--;
    }

    @Override
    public void onLabeledStatement(LabeledStatement node) {
        for (Label l : node.getLabels()) {
            expr(l, P_PRIMARY);
            out(":");
            space();
        }
        BaseNode s = node.getStatement() == null ? null : node.getStatement().getOptimized();
        // A label needs a statement after it, so an empty one prints as a lone semicolon.
        if (isEmpty(s)) {
            out(";");
        } else {
            statement(node.getStatement());
        }
    }

    @Override
    public void onWithStatement(WithStatement node) {
        out("with");
        space();
        out("(");
        expr(node.getExpr(), P_COMMA);
        out(")");
        body(node.getStatement());
    }

    @Override
    public void onReturnStatement(ReturnStatement node) {
        out("return");
        BaseNode value = node.getReturnValue() == null ? null : node.getReturnValue().getOptimized();
        // A return value that optimized to nothing is left out, giving a bare return.
        if (!isEmpty(value)) {
            space();
            expr(node.getReturnValue(), P_COMMA);
        }
    }

    @Override
    public void onThrowStatement(ThrowStatement node) {
        out("throw");
        space();
        expr(node.getExpr(), P_COMMA);
    }

    @Override
    public void onBreakStatement(BreakStatement node) {
        out("break");
        // With no label, expr writes nothing; with one, out spaces it from the keyword.
        expr(node.getLabel(), P_PRIMARY);
    }

    @Override
    public void onContinueStatement(ContinueStatement node) {
        out("continue");
        expr(node.getLabel(), P_PRIMARY);
    }

    @Override
    public void onTryStatement(TryStatement node) {
        out("try");
        // try, catch and finally bodies always get braces through blockOf, even when the body is a
        // single statement or missing.
        blockOf(node.getTryBlock());
        for (BaseNode c : node.getCatchClauses()) {
            space();
            expr(c, P_PRIMARY);
        }
        if (node.getFinallyBlock() != null) {
            space();
            out("finally");
            blockOf(node.getFinallyBlock());
        }
    }

    @Override
    public void onCatchClause(CatchClause node) {
        out("catch");
        // A catch with no name prints no parentheses at all: catch{...}.
        if (node.getName() != null) {
            space();
            out("(");
            expr(node.getName(), P_PRIMARY);
            if (node.getCondition() != null) {
                out("if");
                expr(node.getCondition(), P_COMMA);
            }
            out(")");
        }
        blockOf(node.getBody());
    }

    // ---------------------------------------------------------------- modules

    @Override
    public void onImportDeclaration(ImportDeclaration node) {
        out("import");
        boolean any = false;
        // Parts are joined with commas in the order default binding, * as namespace, then {names}.
        // from is written only when at least one part was, so an import with only a module prints
        // as import followed by the module.
        if (node.getDefaultBinding() != null) {
            expr(node.getDefaultBinding(), P_PRIMARY);
            any = true;
        }
        if (node.getNamespace() != null) {
            if (any) {
                out(",");
            }
            spaced("*");
            out("as");
            expr(node.getNamespace(), P_PRIMARY);
            any = true;
        }
        if (node.getImports() != null) {
            if (any) {
                out(",");
            }
            space();
            out("{");
            list(node.getImports(), false);
            out("}");
            any = true;
        }
        if (any) {
            space();
            out("from");
        }
        space();
        expr(node.getModule(), P_PRIMARY);
    }

    private void specifier(BaseNode name, BaseNode as) {
        expr(name, P_PRIMARY);
        BaseNode a = as == null ? null : as.getOptimized(), b = name == null ? null : name.getOptimized();
        // as is left out when the local name equals the imported one, so a as a prints as a.
        if (a != null && !(a instanceof Name && b instanceof Name && ((Name) a).getValue().equals(((Name) b).getValue()))) {
            out("as");
            expr(as, P_PRIMARY);
        }
    }

    @Override
    public void onImportSpecifier(ImportSpecifier node) {
        specifier(node.getImportName(), node.getDestination());
    }

    @Override
    public void onExportSpecifier(ExportSpecifier node) {
        specifier(node.getImportedName(), node.getDestination());
    }

    @Override
    public void onExportDeclaration(ExportDeclaration node) {
        out("export");
        // After the optional default, the export is one of: * for export-all, a declaration, or a
        // braced list of specifiers; from is added only when the node names a module.
        if (node.isDefault()) {
            out("default");
        }
        space();
        if (node.isExportAll()) {
            out("*");
        } else if (node.getDeclaration() != null) {
            BaseNode d = node.getDeclaration().getOptimized();
            // A function or class exported directly is flagged as a declaration for onFunctionNode
            // and onClassDeclaration; needsTerminator separately gives such an export no
            // semicolon.
            _declaration = d instanceof FunctionNode || d instanceof ClassDeclaration;
            expr(node.getDeclaration(), P_ASSIGN);
            _declaration = false;
        } else {
            out("{");
            list(node.getExportSpecifiers() == null ? new ArrayList<BaseNode>() : node.getExportSpecifiers(), false);
            out("}");
        }
        if (node.getFrom() != null) {
            spaced("from");
            expr(node.getFrom(), P_PRIMARY);
        }
    }
}
