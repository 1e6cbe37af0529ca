package com.sencha.tools.compiler.ast;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.ComputedName;
import com.sencha.tools.compiler.ast.js.ExpressionStatement;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.Label;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.util.ObjectUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstRoot;
import org.slf4j.Logger;

/**
 * Static helpers over the AST: parsing source into a tree (Rhino up to ES5, Closure for ES6 and
 * later), printing a tree back to source, and reading names and object literals.
 */
public class AstUtil {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The input language level used when a build environment sets none.
     */
    public static JsLanguageLevel InputLevel = JsLanguageLevel.ES5;

    /**
     * Built once when the class loads and shared by every parse that names no settings.
     */
    private static CompilerEnvirons _defaultEnvirons = createEnvirons(false);

    //////////////////////////////////////////////////////////////////////// environments

    /**
     * Creates Rhino parser settings. Comments are always recorded, since tags and directives are
     * read from them. With recover set, the parser keeps going after a syntax error (reporting
     * each one) instead of failing, as a long-running watch needs.
     */
    public static CompilerEnvirons createEnvirons(boolean recover) {
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(Context.VERSION_1_8);
        env.setRecordingComments(true);
        env.setRecordingLocalJsDocComments(true);
        // Lets reserved words stand as identifiers, as in property names like obj.class.
        env.setReservedKeywordAsIdentifier(true);
        env.setAllowMemberExprAsFunctionName(true);
        env.setStrictMode(false);
        env.setWarnTrailingComma(false);
        env.setXmlAvailable(true);
        env.setIdeMode(recover);
        env.setErrorReporter(SenchaErrorReporter.DefaultReporter);
        return env;
    }

    public static CompilerEnvirons getDefaultEnvirons() {
        return _defaultEnvirons;
    }

    /**
     * Replaces the default settings used by every later parse that names none.
     */
    public static void setupDefaultEnviorns(boolean recover) {
        // Later calls to getDefaultEnvirons get the new object; a caller still holding the old one
        // keeps it.
        _defaultEnvirons = createEnvirons(recover);
    }

    //////////////////////////////////////////////////////////////////////// parsing

    public static RootNode parse(String source) {
        return parse(source, getDefaultEnvirons());
    }

    public static RootNode parse(String source, CompilerEnvirons env) {
        return parse(source, env, null, 0);
    }

    public static RootNode parse(String source, String fileName, CompilerEnvirons env) {
        return parse(source, env, fileName, 0);
    }

    /**
     * Parses with Rhino; line numbers are zero-based from the given first line, as everywhere in
     * the tree. A syntax error is logged (with file and line) and raised as ExParse naming the
     * file and (one-based) line of the first error.
     */
    public static RootNode parse(String source, CompilerEnvirons env, String fileName, int line) {
        // A fresh reporter per parse keeps one parse's first error from leaking into the next.
        FirstErrorReporter reporter = new FirstErrorReporter();
        try {
            AstRoot root = new Parser(env, reporter).parse(source, fileName, line);
            return (RootNode) new BasicRhinoConverter().convert(root);
        } catch (EvaluatorException ex) {
            String where = reporter._message != null
                ? ObjectUtil.notNull(reporter._file, "unknown-file") + ":" + (reporter._line + 1)
                : fileName + ":" + (ex.lineNumber() + 1);
            // The first reported message wins over the exception's own details, so the text names
            // the first error, not the one that stopped the parse.
            String msg = reporter._message != null ? reporter._message : ex.details();
            throw new ExParse(ex, "Syntax error in {0}: {1}", where, msg).raise();
        }
    }

    /**
     * Parses source at the given language level: ES6 and later go through the Closure parser,
     * older levels (and a null level) through Rhino with the given settings.
     */
    public static RootNode parse(String source, String fileName, CompilerEnvirons env, JsLanguageLevel level) {
        // A null level is taken as below ES6 and goes to Rhino.
        if (level != null && level.isES6orGreater()) {
            return new BasicClosureConverter().parse(source, fileName, level);
        }
        return parse(source, env, fileName, 0);
    }

    /**
     * Parses the source and returns its first statement (unwrapping an expression statement) if
     * it is of the given type, else null.
     */
    public static <T> T getFirstNode(String source, Class<T> cls) {
        RootNode root = parse(source);
        List<BaseNode> elements = root.getElements();
        if (elements.isEmpty()) {
            return null;
        }
        BaseNode node = elements.get(0);
        // Unwrapping lets "foo()" match FunctionCall instead of ExpressionStatement.
        if (node instanceof ExpressionStatement) {
            node = ((ExpressionStatement) node).getExpression();
        }
        // A node of another type gives null rather than an error, just as empty source does.
        return cls.isInstance(node) ? cls.cast(node) : null;
    }

    //////////////////////////////////////////////////////////////////////// printing

    public static String toSource(BaseNode node) {
        return createBuilder(false).print(node);
    }

    public static String toSource(BaseNode node, boolean pretty) {
        return createBuilder(pretty).print(node);
    }

    /**
     * Prints with the environment's unicode escapes.
     */
    public static String toSource(BaseNode node, BuildEnvironment env) {
        SourceBuilder sb = createBuilder(false);
        if (env != null) {
            sb.setUnicodeEscapes(env.getUnicodeEscapes());
        }
        return sb.print(node);
    }

    /**
     * Prints pretty, with the given line separator between lines.
     */
    public static String toSource(BaseNode node, String lineSeparator) {
        String src = createBuilder(true).print(node);
        // Only "\n" is replaced, so "\r\n" turns "a\nb" into "a\r\nb"; a null or "\n" separator
        // leaves the text as printed.
        if (lineSeparator != null && !"\n".equals(lineSeparator)) {
            src = src.replace("\n", lineSeparator);
        }
        return src;
    }

    private static SourceBuilder createBuilder(boolean pretty) {
        SourceBuilder sb = new SourceBuilder();
        sb.setPretty(pretty);
        return sb;
    }

    //////////////////////////////////////////////////////////////////////// names and objects

    /**
     * The name a node stands for: an identifier, a label, a string's value, a dotted path for
     * property gets ("a.b.c"), "this", or the target name of a call. Null when the node has no
     * plain name.
     */
    public static String resolveName(BaseNode node) {
        // A computed key like [a + b] has no plain name even if its expression has one.
        if (node == null || node instanceof ComputedName) {
            return null;
        }
        if (node instanceof Name) {
            return ((Name) node).getIdentifier();
        }
        if (node instanceof Label) {
            return ((Label) node).getName();
        }
        if (node instanceof StringLiteral) {
            return ((StringLiteral) node).getValue();
        }
        if (node instanceof KeywordLiteral) {
            return ((KeywordLiteral) node).getValue();
        }
        if (node instanceof NumberLiteral) {
            // Numbers are named as the source printer would write them, so the name matches the
            // printed text.
            return SourceBuilder.number(((NumberLiteral) node).getValue());
        }
        if (node instanceof PropertyGet) {
            PropertyGet get = (PropertyGet) node;
            String left = resolveName(get.getLeft());
            String right = resolveName(get.getRight());
            // One unnamed part makes the whole path null. For example, "a.b.c" gives "a.b" + "." +
            // "c", but "a[0].b" gives null.
            return (left == null || right == null) ? null : left + "." + right;
        }
        if (node instanceof FunctionCall) {
            // A call is named by its target, so "foo.bar()" gives "foo.bar".
            return resolveName(((FunctionCall) node).getTarget());
        }
        return null;
    }

    /**
     * Casts the node, raising a parse error that names the file and line on a mismatch.
     */
    public static <T extends BaseNode> T cast(BaseNode node, Class<T> cls) {
        // A null node is never an instance, so it always raises and is reported as "nothing".
        if (cls.isInstance(node)) {
            return cls.cast(node);
        }
        throw new ExParse("Expected {0} but found {1} at {2}:{3}",
            cls.getSimpleName(),
            node == null ? "nothing" : node.getClass().getSimpleName(),
            node == null ? null : node.getFileName(),
            node == null ? 0 : node.getLine() + 1).raise();
    }

    /**
     * The properties of an object literal as name to value, in source order.
     */
    public static Map<String,BaseNode> getObjectProperties(ObjectLiteral obj) {
        Map<String,BaseNode> props = new LinkedHashMap<String,BaseNode>();
        if (obj != null) {
            for (ObjectProperty prop : obj.getElements()) {
                // With a repeated name the last value wins but keeps the first one's place in the
                // order. Keys without a plain name all share the null key.
                props.put(resolveName(prop.getLeft()), prop.getRight());
            }
        }
        return props;
    }

    /**
     * Builds an object literal from name to value, in map order.
     */
    public static ObjectLiteral createObjectLiteral(Map<String,BaseNode> props) {
        ObjectLiteral obj = new ObjectLiteral();
        for (Map.Entry<String,BaseNode> entry : props.entrySet()) {
            obj.addElement(createProperty(entry.getKey(), entry.getValue()));
        }
        return obj;
    }

    /**
     * Builds a {@code name: value} property; a name that is not a plain identifier is quoted.
     */
    public static ObjectProperty createProperty(String name, BaseNode value) {
        ObjectProperty prop = new ObjectProperty();
        prop.setOperator(Operators.COLON);
        BaseNode left;
        // Names like "a-b" or "1x" fail the pattern and become quoted strings; a null name becomes
        // a string literal holding null.
        if (name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
            left = new Name(name);
        } else {
            StringLiteral str = new StringLiteral();
            str.setValue(name);
            left = str;
        }
        // Parents are set so the new nodes hang under the property when the tree is walked upward.
        left.setParent(prop);
        prop.setLeft(left);
        if (value != null) {
            value.setParent(prop);
        }
        prop.setRight(value);
        return prop;
    }

    /**
     * Builds a {@code name: true} or {@code name: false} property.
     */
    public static ObjectProperty createProperty(String name, boolean value) {
        KeywordLiteral lit = new KeywordLiteral();
        // The value is a Rhino token code, as KeywordLiteral elsewhere uses.
        lit.setCode(value ? Token.TRUE : Token.FALSE);
        return createProperty(name, lit);
    }

    /**
     * Logs like the default reporter and keeps the place of the first error for the raised
     * exception.
     */
    private static class FirstErrorReporter extends SenchaErrorReporter {
        private String _file;
        private int _line;
        private String _message;

        @Override
        public void error(String message, String sourceURI, int line, String lineText, int offset) {
            // Only the first error's place is kept; every error is still logged through the parent
            // reporter.
            if (_message == null) {
                _file = sourceURI;
                _line = line;
                _message = message;
            }
            super.error(message, sourceURI, line, lineText, offset);
        }
    }
}
