package com.sencha.tools.compiler.ast;

import com.google.javascript.jscomp.parsing.parser.IdentifierToken;
import com.google.javascript.jscomp.parsing.parser.LiteralToken;
import com.google.javascript.jscomp.parsing.parser.Parser;
import com.google.javascript.jscomp.parsing.parser.SourceFile;
import com.google.javascript.jscomp.parsing.parser.Token;
import com.google.javascript.jscomp.parsing.parser.TokenType;
import com.google.javascript.jscomp.parsing.parser.trees.*;
import com.google.javascript.jscomp.parsing.parser.util.ErrorReporter;
import com.google.javascript.jscomp.parsing.parser.util.SourcePosition;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.js.ArrayComprehension;
import com.sencha.tools.compiler.ast.js.ArrayComprehensionLoop;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.ArrayPattern;
import com.sencha.tools.compiler.ast.js.Assignment;
import com.sencha.tools.compiler.ast.js.AwaitExpression;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Block;
import com.sencha.tools.compiler.ast.js.BlockComment;
import com.sencha.tools.compiler.ast.js.BreakStatement;
import com.sencha.tools.compiler.ast.js.CatchClause;
import com.sencha.tools.compiler.ast.js.ClassDeclaration;
import com.sencha.tools.compiler.ast.js.ComputedName;
import com.sencha.tools.compiler.ast.js.ConditionalExpression;
import com.sencha.tools.compiler.ast.js.ContinueStatement;
import com.sencha.tools.compiler.ast.js.DefaultParameter;
import com.sencha.tools.compiler.ast.js.DoLoop;
import com.sencha.tools.compiler.ast.js.ElementGet;
import com.sencha.tools.compiler.ast.js.EmptyExpression;
import com.sencha.tools.compiler.ast.js.ErrorNode;
import com.sencha.tools.compiler.ast.js.ExportDeclaration;
import com.sencha.tools.compiler.ast.js.ExportSpecifier;
import com.sencha.tools.compiler.ast.js.ExpressionStatement;
import com.sencha.tools.compiler.ast.js.ForInLoop;
import com.sencha.tools.compiler.ast.js.ForLoop;
import com.sencha.tools.compiler.ast.js.ForOfLoop;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.GetAccessor;
import com.sencha.tools.compiler.ast.js.IfStatement;
import com.sencha.tools.compiler.ast.js.ImportDeclaration;
import com.sencha.tools.compiler.ast.js.ImportSpecifier;
import com.sencha.tools.compiler.ast.js.Infix;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.Label;
import com.sencha.tools.compiler.ast.js.LabeledStatement;
import com.sencha.tools.compiler.ast.js.LineComment;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.NewExpression;
import com.sencha.tools.compiler.ast.js.NodeContainer;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectPattern;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.ParenthesizedExpression;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.RegExpLiteral;
import com.sencha.tools.compiler.ast.js.RestParameter;
import com.sencha.tools.compiler.ast.js.ReturnStatement;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.SetAccessor;
import com.sencha.tools.compiler.ast.js.SpreadExpression;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.ast.js.SwitchCase;
import com.sencha.tools.compiler.ast.js.SwitchStatement;
import com.sencha.tools.compiler.ast.js.TemplateLiteralExpression;
import com.sencha.tools.compiler.ast.js.TemplateLiteralPortion;
import com.sencha.tools.compiler.ast.js.TemplateSubstitution;
import com.sencha.tools.compiler.ast.js.ThrowStatement;
import com.sencha.tools.compiler.ast.js.TryStatement;
import com.sencha.tools.compiler.ast.js.Unary;
import com.sencha.tools.compiler.ast.js.VariableDeclaration;
import com.sencha.tools.compiler.ast.js.VariableInitializer;
import com.sencha.tools.compiler.ast.js.WhileLoop;
import com.sencha.tools.compiler.ast.js.WithStatement;
import com.sencha.tools.compiler.ast.js.YieldStatement;
import com.sencha.tools.compressors.JsLanguageLevel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Converts the parse tree of Closure's ES6+ parser into the compiler's own AST, the Closure
 * counterpart of BasicRhinoConverter. Comments are attached to the first node that starts after
 * them; leftovers go to the root. An instance holds per-parse state: use one per thread.
 */
public class BasicClosureConverter extends ClosureConverter implements ClosureASTConverter {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static final Map<TokenType, Operators> _binaryOperators = new EnumMap<TokenType, Operators>(TokenType.class);
    private static final Map<TokenType, Operators> _unaryOperators = new EnumMap<TokenType, Operators>(TokenType.class);

    static {
        Object[][] binary = {
            { TokenType.PLUS, Operators.ADD }, { TokenType.MINUS, Operators.SUB },
            { TokenType.STAR, Operators.MUL }, { TokenType.SLASH, Operators.DIV },
            { TokenType.PERCENT, Operators.MOD }, { TokenType.STAR_STAR, Operators.EXP },
            { TokenType.EQUAL_EQUAL, Operators.EQ }, { TokenType.NOT_EQUAL, Operators.NE },
            { TokenType.EQUAL_EQUAL_EQUAL, Operators.SHEQ }, { TokenType.NOT_EQUAL_EQUAL, Operators.SHNE },
            { TokenType.OPEN_ANGLE, Operators.LT }, { TokenType.CLOSE_ANGLE, Operators.GT },
            { TokenType.LESS_EQUAL, Operators.LE }, { TokenType.GREATER_EQUAL, Operators.GE },
            { TokenType.LEFT_SHIFT, Operators.LSH }, { TokenType.RIGHT_SHIFT, Operators.RSH },
            { TokenType.UNSIGNED_RIGHT_SHIFT, Operators.URSH },
            { TokenType.AMPERSAND, Operators.BITAND }, { TokenType.BAR, Operators.BITOR },
            { TokenType.CARET, Operators.BITXOR }, { TokenType.AND, Operators.AND },
            { TokenType.OR, Operators.OR }, { TokenType.IN, Operators.IN },
            { TokenType.INSTANCEOF, Operators.INSTANCEOF }, { TokenType.COMMA, Operators.COMMA },
            { TokenType.EQUAL, Operators.ASSIGN }, { TokenType.PLUS_EQUAL, Operators.ASSIGN_ADD },
            { TokenType.MINUS_EQUAL, Operators.ASSIGN_SUB }, { TokenType.STAR_EQUAL, Operators.ASSIGN_MUL },
            { TokenType.SLASH_EQUAL, Operators.ASSIGN_DIV }, { TokenType.PERCENT_EQUAL, Operators.ASSIGN_MOD },
            { TokenType.STAR_STAR_EQUAL, Operators.ASSIGN_EXP },
            { TokenType.LEFT_SHIFT_EQUAL, Operators.ASSIGN_LSH },
            { TokenType.RIGHT_SHIFT_EQUAL, Operators.ASSIGN_RSH },
            { TokenType.UNSIGNED_RIGHT_SHIFT_EQUAL, Operators.ASSIGN_URSH },
            { TokenType.AMPERSAND_EQUAL, Operators.ASSIGN_BITAND },
            { TokenType.BAR_EQUAL, Operators.ASSIGN_BITOR },
            { TokenType.CARET_EQUAL, Operators.ASSIGN_BITXOR },
        };
        for (Object[] pair : binary) {
            _binaryOperators.put((TokenType) pair[0], (Operators) pair[1]);
        }
        Object[][] unary = {
            { TokenType.BANG, Operators.NOT }, { TokenType.TILDE, Operators.BITNOT },
            { TokenType.PLUS, Operators.POS }, { TokenType.MINUS, Operators.NEG },
            { TokenType.TYPEOF, Operators.TYPEOF }, { TokenType.VOID, Operators.VOID },
            { TokenType.DELETE, Operators.DELPROP }, { TokenType.PLUS_PLUS, Operators.INC },
            { TokenType.MINUS_MINUS, Operators.DEC },
        };
        for (Object[] pair : unary) {
            _unaryOperators.put((TokenType) pair[0], (Operators) pair[1]);
        }
    }

    private String _sourceName;

    /** Comments not yet attached to a node, in source order. */
    private List<Comment> _unclaimedComments = new ArrayList<Comment>();

    /** Start offset of the tree whose children are being converted. */
    private int _parentStart = 0;

    /**
     * Entry point for ES6+ input: parses source with Closure's parser at the given language
     * level (level.getClosureParserConfig()) and converts the program into a RootNode, each
     * comment attached to the node that follows it. fileName may be null; it is recorded on
     * every node. Syntax errors are logged as CompilerMessage.ClosureError and raised as
     * ExParse. Not thread safe: use a new converter per parse.
     */
    public RootNode parse(String source, String fileName, JsLanguageLevel level) {
        final String name = fileName == null ? "" : fileName;
        final List<String> errors = new ArrayList<String>();
        ErrorReporter reporter = new ErrorReporter() {
            @Override
            protected void reportError(SourcePosition location, String message) {
                int line = location == null ? -1 : location.line + 1;
                int column = location == null ? -1 : location.column + 1;
                CompilerMessage.ClosureError.log(name, line, column, message);
                errors.add(name + ":" + line + ":" + column + " " + message);
            }

            @Override
            protected void reportWarning(SourcePosition location, String message) {
                int line = location == null ? -1 : location.line + 1;
                int column = location == null ? -1 : location.column + 1;
                CompilerMessage.ClosureWarn.log(name, line, column, message);
            }
        };
        Parser parser = new Parser(level.getClosureParserConfig(), reporter, new SourceFile(name, source));
        ProgramTree program = parser.parseProgram();
        if (program == null || !errors.isEmpty()) {
            throw new ExParse("Failed to parse {0}: {1}", name, errors.isEmpty() ? "" : errors.get(0)).raise();
        }
        _sourceName = fileName;
        return (RootNode) convert(program);
    }

    ////////////////////////////////////// helpers

    private BaseNode[] convertAll(List<? extends ParseTree> trees, BaseNode parent) {
        BaseNode[] nodes = new BaseNode[trees == null ? 0 : trees.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = doConvert(trees.get(i), parent);
        }
        return nodes;
    }

    private <T extends NodeContainer<BaseNode>> T addAll(T container, List<? extends ParseTree> trees) {
        addEach(trees, container, container::addElement);
        return container;
    }

    /**
     * Converts the trees with the given parent and hands each node that is not null to add.
     */
    private void addEach(List<? extends ParseTree> trees, BaseNode parent, Consumer<BaseNode> add) {
        for (BaseNode node : convertAll(trees, parent)) {
            if (node != null) {
                add.accept(node);
            }
        }
    }

    /**
     * Sets the line and positions of a node that starts at start.
     */
    private void locate(BaseNode node, SourcePosition start) {
        node.setLine(start.line);
        node.setPosition(start.offset);
        node.setOffset(start.offset - _parentStart);
    }

    /**
     * Gives a node built from a token (not a tree) its parent and position.
     */
    private <T extends BaseNode> T place(T node, Token token, BaseNode parent) {
        node.setParent(parent);
        node.setFileName(_sourceName);
        if (token != null && token.location != null) {
            locate(node, token.location.start);
        }
        return node;
    }

    private Name name(IdentifierToken token, BaseNode parent) {
        if (token == null) {
            return null;
        }
        return place(new Name(token.value), token, parent);
    }

    /**
     * A property key token: identifiers (and keywords) give a Name, strings a StringLiteral,
     * numbers a NumberLiteral.
     */
    private BaseNode propertyKey(Token token, BaseNode parent) {
        if (token instanceof LiteralToken) {
            LiteralToken lit = (LiteralToken) token;
            if (lit.type == TokenType.NUMBER) {
                return place(new NumberLiteral().setValue(parseNumber(lit.value)), token, parent);
            }
            return place(stringLiteral(lit.value), token, parent);
        }
        if (token instanceof IdentifierToken) {
            return name((IdentifierToken) token, parent);
        }
        return place(new Name(String.valueOf(token)), token, parent);
    }

    private StringLiteral stringLiteral(String raw) {
        StringLiteral lit = new StringLiteral();
        char quote = raw.length() > 0 ? raw.charAt(0) : '"';
        if (quote == '"' || quote == '\'') {
            lit.setQuoteCharacter(quote);
            lit.setValue(unescape(raw.substring(1, Math.max(1, raw.length() - 1))));
        } else {
            lit.setValue(raw);
        }
        return lit;
    }

    private KeywordLiteral keyword(int code) {
        KeywordLiteral lit = new KeywordLiteral();
        lit.setCode(code);
        return lit;
    }

    /**
     * Resolves the escapes of a string literal body (the text between the quotes).
     */
    private static String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= len) {
                sb.append(c);
                continue;
            }
            char e = text.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'v': sb.append('\u000B'); break;
                case '\r':
                    // line continuation, \r\n counts as one line end
                    if (i + 1 < len && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    break;
                case '\n':
                case '\u2028':
                case '\u2029':
                    break;
                case 'x':
                    if (i + 2 < len) {
                        sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        sb.append(e);
                    }
                    break;
                case 'u':
                    if (i + 1 < len && text.charAt(i + 1) == '{') {
                        int close = text.indexOf('}', i);
                        sb.appendCodePoint(Integer.parseInt(text.substring(i + 2, close), 16));
                        i = close;
                    } else if (i + 4 < len) {
                        sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append(e);
                    }
                    break;
                default:
                    if (e >= '0' && e <= '7') {
                        // legacy octal escape, up to three digits (\0 is NUL)
                        int end = i + 1;
                        int max = e <= '3' ? i + 3 : i + 2;
                        while (end < len && end < max && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
                            end++;
                        }
                        sb.append((char) Integer.parseInt(text.substring(i, end), 8));
                        i = end - 1;
                    } else {
                        sb.append(e);
                    }
            }
        }
        return sb.toString();
    }

    private static double parseNumber(String text) {
        String lower = text.toLowerCase();
        if (lower.startsWith("0x")) {
            return new BigInteger(text.substring(2), 16).doubleValue();
        }
        if (lower.startsWith("0o")) {
            return new BigInteger(text.substring(2), 8).doubleValue();
        }
        if (lower.startsWith("0b")) {
            return new BigInteger(text.substring(2), 2).doubleValue();
        }
        if (text.length() > 1 && text.charAt(0) == '0' && text.matches("0[0-7]+")) {
            return new BigInteger(text.substring(1), 8).doubleValue();
        }
        return Double.parseDouble(text);
    }

    private FunctionNode function(FunctionDeclarationTree tree) {
        FunctionNode func = new FunctionNode();
        func.setName(name(tree.name, func));
        switch (tree.kind) {
            case ARROW:
                func.setFunctionType(FunctionNode.FunctionType.Arrow);
                break;
            case MEMBER:
                func.setFunctionType(FunctionNode.FunctionType.Member);
                break;
            default:
                func.setFunctionType(FunctionNode.FunctionType.Standard);
        }
        func.setStatic(tree.isStatic);
        func.setAsync(tree.isAsync);
        func.setGenerator(tree.isGenerator);
        func.setOptional(tree.isOptional);
        if (tree.formalParameterList != null) {
            addEach(tree.formalParameterList.parameters, func, func::addParam);
        }
        // an arrow function with an expression body keeps the bare expression as its body
        func.setBody(doConvert(tree.functionBody, func));
        return func;
    }

    /**
     * A method or accessor body as a function value, used for object literal members.
     */
    private FunctionNode accessorFunction(BlockTree body, IdentifierToken param, BaseNode parent) {
        FunctionNode func = new FunctionNode();
        place(func, null, parent);
        if (body != null) {
            locate(func, body.location.start);
        }
        func.setFunctionType(FunctionNode.FunctionType.Member);
        if (param != null) {
            func.addParam(name(param, func));
        }
        func.setBody(doConvert(body, func));
        return func;
    }

    private ComputedName computedName(ParseTree property, BaseNode parent) {
        ComputedName name = place(new ComputedName(), null, parent);
        name.setExpr(doConvert(property, name));
        if (property != null) {
            locate(name, property.location.start);
        }
        return name;
    }

    private ObjectProperty property(Operators op, BaseNode left, BaseNode right) {
        ObjectProperty prop = new ObjectProperty();
        prop.setOperator(op);
        prop.setLeft(left);
        prop.setRight(right);
        if (left != null) {
            left.setParent(prop);
        }
        if (right != null) {
            right.setParent(prop);
        }
        return prop;
    }

    /**
     * Converts one member of an object literal or object pattern into an ObjectProperty:
     * "a: b" and shorthand "a" (as "a: a") use COLON, methods METHOD, accessors GET / SET, with
     * a ComputedName key for computed members.
     */
    private ObjectProperty objectMember(ParseTree tree, BaseNode parent) {
        List<Comment> comments = takeComments(tree);
        int parentWas = _parentStart;
        _parentStart = tree.location.start.offset;
        ObjectProperty prop;
        try {
            if (tree instanceof PropertyNameAssignmentTree) {
                PropertyNameAssignmentTree t = (PropertyNameAssignmentTree) tree;
                BaseNode value = t.value == null ? propertyKey(t.name, null) : doConvert(t.value, null);
                prop = property(Operators.COLON, propertyKey(t.name, null), value);
            } else if (tree instanceof FunctionDeclarationTree) {
                FunctionDeclarationTree t = (FunctionDeclarationTree) tree;
                FunctionNode func = function(t);
                finish(func, t, null, new LinkedList<Comment>());
                Name key = func.getName();
                func.setName(null);
                prop = property(Operators.METHOD, key, func);
            } else if (tree instanceof GetAccessorTree) {
                GetAccessorTree t = (GetAccessorTree) tree;
                prop = property(Operators.GET, propertyKey(t.propertyName, null), accessorFunction(t.body, null, null));
            } else if (tree instanceof SetAccessorTree) {
                SetAccessorTree t = (SetAccessorTree) tree;
                prop = property(Operators.SET, propertyKey(t.propertyName, null), accessorFunction(t.body, t.parameter, null));
            } else if (tree instanceof ComputedPropertyDefinitionTree) {
                ComputedPropertyDefinitionTree t = (ComputedPropertyDefinitionTree) tree;
                prop = property(Operators.COLON, computedName(t.property, null), doConvert(t.value, null));
            } else if (tree instanceof ComputedPropertyMethodTree) {
                ComputedPropertyMethodTree t = (ComputedPropertyMethodTree) tree;
                prop = property(Operators.METHOD, computedName(t.property, null), doConvert(t.method, null));
            } else if (tree instanceof ComputedPropertyGetterTree) {
                ComputedPropertyGetterTree t = (ComputedPropertyGetterTree) tree;
                prop = property(Operators.GET, computedName(t.property, null), accessorFunction(t.body, null, null));
            } else if (tree instanceof ComputedPropertySetterTree) {
                ComputedPropertySetterTree t = (ComputedPropertySetterTree) tree;
                prop = property(Operators.SET, computedName(t.property, null), accessorFunction(t.body, t.parameter, null));
            } else if (tree instanceof DefaultParameterTree && ((DefaultParameterTree) tree).lhs instanceof IdentifierExpressionTree) {
                // shorthand with a default in a pattern: {a = 1} is {a: a = 1}
                DefaultParameterTree t = (DefaultParameterTree) tree;
                prop = property(Operators.COLON,
                        name(((IdentifierExpressionTree) t.lhs).identifierToken, null),
                        doConvert(t, null));
            } else {
                // e.g. a rest element: kept as the key alone
                prop = property(Operators.COLON, doConvert(tree, null), null);
            }
        } finally {
            _parentStart = parentWas;
        }
        return (ObjectProperty) finish(prop, tree, parent, comments);
    }

    private BaseNode unsupported(ParseTree tree) {
        SourcePosition start = tree.location.start;
        throw new ExParse("Unsupported syntax {0} at {1}:{2}", tree.type, _sourceName, start.line + 1).raise();
    }

    ////////////////////////////////////// program, statements

    public BaseNode convert(ProgramTree tree) {
        RootNode root = new RootNode();
        if (_sourceName == null && tree.location != null && tree.location.start.source != null
                && !tree.location.start.source.name.isEmpty()) {
            _sourceName = tree.location.start.source.name;
        }
        if (tree.sourceComments != null) {
            _unclaimedComments.addAll(tree.sourceComments);
        }
        _parentStart = 0;
        addAll(root, tree.sourceElements);
        for (Comment comment : _unclaimedComments) {
            root.addComment((com.sencha.tools.compiler.ast.js.Comment) convert(comment));
        }
        _unclaimedComments.clear();
        root.setFileName(_sourceName);
        root.setLine(0);
        root.setPosition(0);
        root.setOffset(0);
        return root;
    }

    public BaseNode convert(Comment tree) {
        com.sencha.tools.compiler.ast.js.Comment comment;
        if (tree.type == Comment.Type.LINE || tree.type == Comment.Type.SHEBANG) {
            comment = new LineComment();
        } else {
            comment = new BlockComment();
        }
        comment.setValue(tree.value);
        comment.setFileName(_sourceName);
        if (tree.location != null) {
            comment.setLine(tree.location.start.line);
            comment.setPosition(tree.location.start.offset);
            comment.setOffset(tree.location.start.offset);
        }
        return comment;
    }

    public BaseNode convert(BlockTree tree) {
        return addAll(new Block(), tree.statements);
    }

    public BaseNode convert(ExpressionStatementTree tree) {
        ExpressionStatement stmt = new ExpressionStatement();
        stmt.setExpression(doConvert(tree.expression, stmt));
        return stmt;
    }

    public BaseNode convert(EmptyStatementTree tree) {
        return new EmptyExpression();
    }

    public BaseNode convert(NullTree tree) {
        // missing parts of for headers and holes in array literals and patterns
        return new EmptyExpression();
    }

    public BaseNode convert(VariableStatementTree tree) {
        VariableDeclaration decl =
            (VariableDeclaration) convert(tree.declarations);
        decl.setStatement(true);
        return decl;
    }

    public BaseNode convert(VariableDeclarationListTree tree) {
        VariableDeclaration decl = new VariableDeclaration();
        decl.setLetInitializer(tree.declarationType == TokenType.LET || tree.declarationType == TokenType.CONST);
        decl.setConst(tree.declarationType == TokenType.CONST);
        addEach(tree.declarations, decl, var -> decl.addVariable((VariableInitializer) var));
        return decl;
    }

    public BaseNode convert(VariableDeclarationTree tree) {
        VariableInitializer init = new VariableInitializer();
        init.setTarget(doConvert(tree.lvalue, init));
        init.setInitializer(doConvert(tree.initializer, init));
        return init;
    }

    public BaseNode convert(IfStatementTree tree) {
        IfStatement stmt = new IfStatement();
        stmt.setCondition(doConvert(tree.condition, stmt));
        stmt.setThen(doConvert(tree.ifClause, stmt));
        stmt.setElse(doConvert(tree.elseClause, stmt));
        return stmt;
    }

    public BaseNode convert(ForStatementTree tree) {
        ForLoop loop = new ForLoop();
        loop.setInitializer(doConvert(tree.initializer, loop));
        loop.setCondition(doConvert(tree.condition, loop));
        loop.setIncrement(doConvert(tree.increment, loop));
        loop.setBody(doConvert(tree.body, loop));
        return loop;
    }

    public BaseNode convert(ForInStatementTree tree) {
        ForInLoop loop = new ForInLoop();
        loop.setIterator(doConvert(tree.initializer, loop));
        loop.setIteratedObject(doConvert(tree.collection, loop));
        loop.setBody(doConvert(tree.body, loop));
        return loop;
    }

    public BaseNode convert(ForOfStatementTree tree) {
        ForOfLoop loop = new ForOfLoop();
        loop.setIterator(doConvert(tree.initializer, loop));
        loop.setIteratedObject(doConvert(tree.collection, loop));
        loop.setBody(doConvert(tree.body, loop));
        return loop;
    }

    public BaseNode convert(WhileStatementTree tree) {
        WhileLoop loop = new WhileLoop();
        loop.setCondition(doConvert(tree.condition, loop));
        loop.setBody(doConvert(tree.body, loop));
        return loop;
    }

    public BaseNode convert(DoWhileStatementTree tree) {
        DoLoop loop = new DoLoop();
        loop.setBody(doConvert(tree.body, loop));
        loop.setCondition(doConvert(tree.condition, loop));
        return loop;
    }

    public BaseNode convert(BreakStatementTree tree) {
        BreakStatement stmt = new BreakStatement();
        stmt.setLabel(name(tree.name, stmt));
        return stmt;
    }

    public BaseNode convert(ContinueStatementTree tree) {
        ContinueStatement stmt = new ContinueStatement();
        stmt.setLabel(name(tree.name, stmt));
        return stmt;
    }

    public BaseNode convert(ReturnStatementTree tree) {
        ReturnStatement ret = new ReturnStatement();
        ret.setReturnValue(doConvert(tree.expression, ret));
        return ret;
    }

    public BaseNode convert(ThrowStatementTree tree) {
        ThrowStatement th = new ThrowStatement();
        th.setExpr(doConvert(tree.value, th));
        return th;
    }

    public BaseNode convert(TryStatementTree tree) {
        TryStatement stmt = new TryStatement();
        stmt.setTryBlock(doConvert(tree.body, stmt));
        BaseNode clause = doConvert(tree.catchBlock, stmt);
        if (clause != null) {
            stmt.addCatchClause(clause);
        }
        stmt.setFinallyBlock(doConvert(tree.finallyBlock, stmt));
        return stmt;
    }

    public BaseNode convert(CatchTree tree) {
        CatchClause clause = new CatchClause();
        BaseNode name = doConvert(tree.exception, clause);
        if (name != null && !(name instanceof Name)) {
            return unsupported(tree.exception);
        }
        clause.setName((Name) name);
        clause.setBody((Block) doConvert(tree.catchBody, clause));
        return clause;
    }

    public BaseNode convert(FinallyTree tree) {
        // the finally block stands for the clause itself
        return convert((BlockTree) tree.block);
    }

    public BaseNode convert(SwitchStatementTree tree) {
        SwitchStatement stmt = new SwitchStatement();
        stmt.setExpr(doConvert(tree.expression, stmt));
        addEach(tree.caseClauses, stmt, c -> stmt.addElement((SwitchCase) c));
        return stmt;
    }

    public BaseNode convert(CaseClauseTree tree) {
        SwitchCase sc = new SwitchCase();
        sc.setExpression(doConvert(tree.expression, sc));
        return addAll(sc, tree.statements);
    }

    public BaseNode convert(DefaultClauseTree tree) {
        return addAll(new SwitchCase(), tree.statements);
    }

    public BaseNode convert(LabelledStatementTree tree) {
        LabeledStatement stmt = new LabeledStatement();
        stmt.addLabel(place(new Label(tree.name.value), tree.name, stmt));
        stmt.setStatement(doConvert(tree.statement, stmt));
        return stmt;
    }

    public BaseNode convert(WithStatementTree tree) {
        WithStatement w = new WithStatement();
        w.setExpr(doConvert(tree.expression, w));
        w.setStatement(doConvert(tree.body, w));
        return w;
    }

    public BaseNode convert(DebuggerStatementTree tree) {
        return keyword(org.mozilla.javascript.Token.DEBUGGER);
    }

    ////////////////////////////////////// expressions

    public BaseNode convert(IdentifierExpressionTree tree) {
        return new Name(tree.identifierToken.value);
    }

    public BaseNode convert(ThisExpressionTree tree) {
        return keyword(org.mozilla.javascript.Token.THIS);
    }

    public BaseNode convert(SuperExpressionTree tree) {
        return new Name("super");
    }

    public BaseNode convert(NewTargetExpressionTree tree) {
        PropertyGet get = new PropertyGet();
        get.setOperator(Operators.GETPROP);
        get.setLeft(place(new Name("new"), null, get));
        get.setRight(place(new Name("target"), null, get));
        return get;
    }

    public BaseNode convert(LiteralExpressionTree tree) {
        Token token = tree.literalToken;
        switch (token.type) {
            case TRUE:
                return keyword(org.mozilla.javascript.Token.TRUE);
            case FALSE:
                return keyword(org.mozilla.javascript.Token.FALSE);
            case NULL:
                return keyword(org.mozilla.javascript.Token.NULL);
            case NUMBER:
                return new NumberLiteral().setValue(parseNumber(token.asLiteral().value));
            case REGULAR_EXPRESSION: {
                String raw = token.asLiteral().value;
                int end = raw.lastIndexOf('/');
                RegExpLiteral lit = new RegExpLiteral();
                lit.setValue(raw.substring(1, end));
                String flags = raw.substring(end + 1);
                lit.setFlags(flags.isEmpty() ? null : flags);
                return lit;
            }
            case STRING:
                return stringLiteral(token.asLiteral().value);
            default:
                return unsupported(tree);
        }
    }

    public BaseNode convert(ParenExpressionTree tree) {
        ParenthesizedExpression paren = new ParenthesizedExpression();
        paren.setExpr(doConvert(tree.expression, paren));
        return paren;
    }

    public BaseNode convert(BinaryOperatorTree tree) {
        Operators op = _binaryOperators.get(tree.operator.type);
        if (op == null) {
            return unsupported(tree);
        }
        boolean assign = op == Operators.ASSIGN || op.name().startsWith("ASSIGN_");
        Infix infix = assign ? new Assignment() : new Infix();
        infix.setLeft(doConvert(tree.left, infix));
        infix.setOperator(op);
        infix.setRight(doConvert(tree.right, infix));
        return infix;
    }

    public BaseNode convert(CommaExpressionTree tree) {
        // a, b, c nests to the left like Rhino's ((a, b), c)
        BaseNode[] parts = convertAll(tree.expressions, null);
        BaseNode result = parts[0];
        for (int i = 1; i < parts.length; i++) {
            Infix infix = new Infix();
            infix.setOperator(Operators.COMMA);
            infix.setLeft(result);
            infix.setRight(parts[i]);
            result.setParent(infix);
            parts[i].setParent(infix);
            if (i < parts.length - 1) {
                infix.setFileName(_sourceName);
                infix.setLine(tree.location.start.line);
                infix.setPosition(tree.location.start.offset);
            }
            result = infix;
        }
        return result;
    }

    public BaseNode convert(ConditionalExpressionTree tree) {
        ConditionalExpression cond = new ConditionalExpression();
        cond.setTest(doConvert(tree.condition, cond));
        cond.setTrue(doConvert(tree.left, cond));
        cond.setFalse(doConvert(tree.right, cond));
        return cond;
    }

    public BaseNode convert(UnaryExpressionTree tree) {
        Operators op = _unaryOperators.get(tree.operator.type);
        if (op == null) {
            return unsupported(tree);
        }
        Unary unary = new Unary();
        unary.setOperator(op);
        unary.setOperand(doConvert(tree.operand, unary));
        return unary;
    }

    public BaseNode convert(UpdateExpressionTree tree) {
        Unary unary = new Unary();
        unary.setOperator(tree.operator.type == TokenType.PLUS_PLUS ? Operators.INC : Operators.DEC);
        unary.setPostfix(tree.operatorPosition == UpdateExpressionTree.OperatorPosition.POSTFIX);
        unary.setOperand(doConvert(tree.operand, unary));
        return unary;
    }

    public BaseNode convert(MemberExpressionTree tree) {
        PropertyGet get = new PropertyGet();
        get.setLeft(doConvert(tree.operand, get));
        get.setOperator(Operators.GETPROP);
        get.setRight(name(tree.memberName, get));
        return get;
    }

    public BaseNode convert(MemberLookupExpressionTree tree) {
        ElementGet get = new ElementGet();
        get.setTarget(doConvert(tree.operand, get));
        get.setElement(doConvert(tree.memberExpression, get));
        return get;
    }

    public BaseNode convert(CallExpressionTree tree) {
        return call(new FunctionCall(), tree.operand, tree.arguments);
    }

    public BaseNode convert(NewExpressionTree tree) {
        return call(new NewExpression(), tree.operand, tree.arguments);
    }

    /**
     * Fills a call or new expression: the target, then the arguments (none when args is null).
     */
    private FunctionCall call(FunctionCall call, ParseTree operand, ArgumentListTree args) {
        call.setTarget(doConvert(operand, call));
        if (args != null) {
            addEach(args.arguments, call, call::addArgument);
        }
        return call;
    }

    public BaseNode convert(ArgumentListTree tree) {
        // arguments are taken apart by the call and new converters; a bare list becomes an array
        return addAll(new ArrayLiteral(), tree.arguments);
    }

    public BaseNode convert(ArrayLiteralExpressionTree tree) {
        return addAll(new ArrayLiteral(), tree.elements);
    }

    public BaseNode convert(ObjectLiteralExpressionTree tree) {
        ObjectLiteral obj = new ObjectLiteral();
        for (ParseTree member : tree.propertyNameAndValues) {
            obj.addElement(objectMember(member, obj));
        }
        return obj;
    }

    public BaseNode convert(PropertyNameAssignmentTree tree) {
        return objectMember(tree, null);
    }

    public BaseNode convert(FunctionDeclarationTree tree) {
        return function(tree);
    }

    public BaseNode convert(FormalParameterListTree tree) {
        // parameters are taken apart by the function converter; a bare list becomes an array
        return addAll(new ArrayLiteral(), tree.parameters);
    }

    public BaseNode convert(YieldExpressionTree tree) {
        YieldStatement y = new YieldStatement();
        if (tree.isYieldAll) {
            // YieldStatement has no delegate flag: "yield* x" is kept as yield of the prefix
            // "*x", which prints back as the same source
            Unary all = new Unary();
            all.setOperator(Operators.MUL);
            all.setOperand(doConvert(tree.expression, all));
            y.setValue(finish(all, tree.expression, y, new LinkedList<Comment>()));
        } else {
            y.setValue(doConvert(tree.expression, y));
        }
        return y;
    }

    public BaseNode convert(MissingPrimaryExpressionTree tree) {
        ErrorNode err = new ErrorNode();
        err.setMessage("missing expression");
        return err;
    }

    ////////////////////////////////////// ES2015+

    public BaseNode convert(ClassDeclarationTree tree) {
        ClassDeclaration cls = new ClassDeclaration();
        cls.setName(name(tree.name, cls));
        cls.setSuperClass(doConvert(tree.superClass, cls));
        addEach(tree.interfaces, cls, cls::addInterface);
        addEach(tree.elements, cls, cls::addElement);
        return cls;
    }

    public BaseNode convert(GetAccessorTree tree) {
        GetAccessor get = new GetAccessor();
        return getter(get, propertyKey(tree.propertyName, get), tree.isStatic, tree.body);
    }

    public BaseNode convert(SetAccessorTree tree) {
        SetAccessor set = new SetAccessor();
        return setter(set, propertyKey(tree.propertyName, set), tree.isStatic, tree.parameter, tree.body);
    }

    public BaseNode convert(ComputedPropertyGetterTree tree) {
        GetAccessor get = new GetAccessor();
        return getter(get, computedName(tree.property, get), tree.isStatic, tree.body);
    }

    public BaseNode convert(ComputedPropertySetterTree tree) {
        SetAccessor set = new SetAccessor();
        return setter(set, computedName(tree.property, set), tree.isStatic, tree.parameter, tree.body);
    }

    private GetAccessor getter(GetAccessor get, BaseNode name, boolean isStatic, ParseTree body) {
        get.setName(name);
        get.setStatic(isStatic);
        get.setBody(doConvert(body, get));
        return get;
    }

    private SetAccessor setter(SetAccessor set, BaseNode name, boolean isStatic, IdentifierToken param, ParseTree body) {
        set.setName(name);
        set.setStatic(isStatic);
        set.setParameter(name(param, set));
        set.setBody(doConvert(body, set));
        return set;
    }

    public BaseNode convert(ComputedPropertyMethodTree tree) {
        // class member: the method carries the computed key as its name
        BaseNode method = doConvert(tree.method, null);
        if (method instanceof FunctionNode) {
            FunctionNode func = (FunctionNode) method;
            func.setName(computedName(tree.property, func));
            func.setFunctionType(FunctionNode.FunctionType.Member);
        }
        return method;
    }

    public BaseNode convert(ComputedPropertyDefinitionTree tree) {
        return objectMember(tree, null);
    }

    public BaseNode convert(DefaultParameterTree tree) {
        DefaultParameter param = new DefaultParameter();
        param.setName(doConvert(tree.lhs, param));
        param.setDefaultValue(doConvert(tree.defaultValue, param));
        return param;
    }

    public BaseNode convert(RestParameterTree tree) {
        return rest(tree.assignmentTarget);
    }

    public BaseNode convert(AssignmentRestElementTree tree) {
        return rest(tree.assignmentTarget);
    }

    private RestParameter rest(ParseTree target) {
        RestParameter rest = new RestParameter();
        rest.setTarget(doConvert(target, rest));
        return rest;
    }

    public BaseNode convert(SpreadExpressionTree tree) {
        SpreadExpression spread = new SpreadExpression();
        spread.setExpr(doConvert(tree.expression, spread));
        return spread;
    }

    public BaseNode convert(ArrayPatternTree tree) {
        return addAll(new ArrayPattern(), tree.elements);
    }

    public BaseNode convert(ObjectPatternTree tree) {
        ObjectPattern pattern = new ObjectPattern();
        for (ParseTree field : tree.fields) {
            pattern.addElement(objectMember(field, pattern));
        }
        return pattern;
    }

    public BaseNode convert(TemplateLiteralExpressionTree tree) {
        TemplateLiteralExpression tpl = new TemplateLiteralExpression();
        tpl.setOperand(doConvert(tree.operand, tpl));
        addEach(tree.elements, tpl, tpl::addElement);
        return tpl;
    }

    public BaseNode convert(TemplateLiteralPortionTree tree) {
        TemplateLiteralPortion portion = new TemplateLiteralPortion();
        portion.setValue(tree.value == null ? "" : tree.value.asLiteral().value);
        return portion;
    }

    public BaseNode convert(TemplateSubstitutionTree tree) {
        TemplateSubstitution sub = new TemplateSubstitution();
        sub.setExpr(doConvert(tree.expression, sub));
        return sub;
    }

    public BaseNode convert(AwaitExpressionTree tree) {
        AwaitExpression await = new AwaitExpression();
        await.setExpr(doConvert(tree.expression, await));
        return await;
    }

    public BaseNode convert(ImportDeclarationTree tree) {
        ImportDeclaration decl = new ImportDeclaration();
        decl.setDefaultBinding(name(tree.defaultBindingIdentifier, decl));
        addEach(tree.importSpecifierList, decl, decl::addImport);
        decl.setNamespace(name(tree.nameSpaceImportIdentifier, decl));
        if (tree.moduleSpecifier != null) {
            decl.setModule(place(stringLiteral(tree.moduleSpecifier.value), tree.moduleSpecifier, decl));
        }
        return decl;
    }

    public BaseNode convert(ImportSpecifierTree tree) {
        ImportSpecifier spec = new ImportSpecifier();
        spec.setImportName(name(tree.importedName, spec));
        spec.setDestination(name(tree.destinationName, spec));
        return spec;
    }

    public BaseNode convert(ExportDeclarationTree tree) {
        ExportDeclaration decl = new ExportDeclaration();
        decl.setDefault(tree.isDefault);
        decl.setExportAll(tree.isExportAll);
        decl.setDeclaration(doConvert(tree.declaration, decl));
        addEach(tree.exportSpecifierList, decl, decl::addExportSpecifier);
        if (tree.from != null) {
            decl.setFrom(place(stringLiteral(tree.from.value), tree.from, decl));
        }
        return decl;
    }

    public BaseNode convert(ExportSpecifierTree tree) {
        ExportSpecifier spec = new ExportSpecifier();
        spec.setImportedName(name(tree.importedName, spec));
        spec.setDestination(name(tree.destinationName, spec));
        return spec;
    }

    public BaseNode convert(ComprehensionTree tree) {
        ArrayComprehension comp = new ArrayComprehension();
        for (ParseTree child : tree.children) {
            if (child instanceof ComprehensionIfTree) {
                comp.setFilter(doConvert(((ComprehensionIfTree) child).expression, comp));
            } else {
                comp.addLoop(doConvert(child, comp));
            }
        }
        comp.setResult(doConvert(tree.tailExpression, comp));
        return comp;
    }

    public BaseNode convert(ComprehensionForTree tree) {
        ArrayComprehensionLoop loop = new ArrayComprehensionLoop();
        loop.setIterator(doConvert(tree.initializer, loop));
        loop.setIteratedObject(doConvert(tree.collection, loop));
        return loop;
    }

    public BaseNode convert(ComprehensionIfTree tree) {
        return doConvert(tree.expression, null);
    }

    ////////////////////////////////////// type syntax: dropped, it has no meaning at run time

    public BaseNode convert(TypedParameterTree tree) {
        return convertSame(tree.param);
    }

    public BaseNode convert(OptionalParameterTree tree) {
        return convertSame(tree.param);
    }

    public BaseNode convert(AmbientDeclarationTree tree) {
        return null;
    }

    public BaseNode convert(ArrayTypeTree tree) {
        return null;
    }

    public BaseNode convert(CallSignatureTree tree) {
        return null;
    }

    public BaseNode convert(ComputedPropertyMemberVariableTree tree) {
        return null;
    }

    public BaseNode convert(FunctionTypeTree tree) {
        return null;
    }

    public BaseNode convert(GenericTypeListTree tree) {
        return null;
    }

    public BaseNode convert(IndexSignatureTree tree) {
        return null;
    }

    public BaseNode convert(InterfaceDeclarationTree tree) {
        return null;
    }

    public BaseNode convert(MemberVariableTree tree) {
        return null;
    }

    public BaseNode convert(ParameterizedTypeTree tree) {
        return null;
    }

    public BaseNode convert(RecordTypeTree tree) {
        return null;
    }

    public BaseNode convert(TypeAliasTree tree) {
        return null;
    }

    public BaseNode convert(TypeNameTree tree) {
        return null;
    }

    public BaseNode convert(TypeQueryTree tree) {
        return null;
    }

    public BaseNode convert(UnionTypeTree tree) {
        return null;
    }

    public BaseNode convert(EnumDeclarationTree tree) {
        return unsupported(tree);
    }

    public BaseNode convert(NamespaceDeclarationTree tree) {
        return unsupported(tree);
    }

    public BaseNode convert(NamespaceNameTree tree) {
        return unsupported(tree);
    }

    /**
     * Converts a wrapped tree that starts where its wrapper starts, without a second round of
     * comment claiming.
     */
    private BaseNode convertSame(ParseTree tree) {
        return tree == null ? null : getConverter(tree).convert(tree, this);
    }

    ////////////////////////////////////// dispatch

    private List<Comment> takeComments(ParseTree tree) {
        List<Comment> comments = new LinkedList<Comment>();
        if (tree instanceof ParenExpressionTree) {
            return comments;
        }
        int start = tree.location.start.offset;
        while (!_unclaimedComments.isEmpty() && _unclaimedComments.get(0).location.start.offset < start) {
            comments.add(_unclaimedComments.remove(0));
        }
        return comments;
    }

    private BaseNode finish(BaseNode node, ParseTree tree, BaseNode parent, List<Comment> comments) {
        if (node != null) {
            node.setParent(parent);
            node.setFileName(_sourceName);
            locate(node, tree.location.start);
            for (Comment comment : comments) {
                node.addComment((com.sencha.tools.compiler.ast.js.Comment) convert(comment));
            }
        } else {
            // hand the comments on to whatever comes next
            _unclaimedComments.addAll(0, comments);
        }
        return node;
    }

    /**
     * Converts one tree and its subtree with parent as the parent of the result; every comment
     * not yet claimed that starts before the tree is attached to the result. Returns null for a
     * null tree and for type-only syntax.
     */
    public BaseNode doConvert(ParseTree tree, BaseNode parent) {
        if (tree == null) {
            return null;
        }
        List<Comment> comments = takeComments(tree);
        int parentWas = _parentStart;
        _parentStart = tree.location.start.offset;
        BaseNode node;
        try {
            node = getConverter(tree).convert(tree, this);
        } finally {
            _parentStart = parentWas;
        }
        return finish(node, tree, parent, comments);
    }
}
