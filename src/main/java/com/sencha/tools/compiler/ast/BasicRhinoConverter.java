/*
 * Converts a parsed Rhino JavaScript tree into the compiler's own js node tree, and attaches the
 * source comments to the nodes they precede. Conversion starts at convert(AstRoot), which records
 * the source name and puts every comment with its absolute offset into a shared unclaimed list
 * before converting the root's children. Each child passes through doConvert, which keeps a
 * running absolute position, claims the pending comments that start before the node, calls the
 * converter from getConverter for the node, and then stamps parent, file, line and positions on
 * the result. The per-type convert methods build one target node each and send their children back
 * through doConvert. Comments that no node claims end up on the root.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BlockComment;
import com.sencha.tools.compiler.ast.js.Infix;
import com.sencha.tools.compiler.ast.js.JumpNode;
import com.sencha.tools.compiler.ast.js.LineComment;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.Unary;
import com.sencha.tools.compiler.ast.js.VariableInitializer;
import com.sencha.tools.compiler.ast.js.YieldStatement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayComprehension;
import org.mozilla.javascript.ast.ArrayComprehensionLoop;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.CatchClause;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.ConditionalExpression;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.DoLoop;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.EmptyExpression;
import org.mozilla.javascript.ast.EmptyStatement;
import org.mozilla.javascript.ast.ErrorNode;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.ForInLoop;
import org.mozilla.javascript.ast.ForLoop;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Jump;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Label;
import org.mozilla.javascript.ast.LabeledStatement;
import org.mozilla.javascript.ast.LetNode;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.RegExpLiteral;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.SwitchCase;
import org.mozilla.javascript.ast.SwitchStatement;
import org.mozilla.javascript.ast.ThrowStatement;
import org.mozilla.javascript.ast.TryStatement;
import org.mozilla.javascript.ast.UnaryExpression;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.WhileLoop;
import org.mozilla.javascript.ast.WithStatement;
import org.mozilla.javascript.ast.XmlFragment;
import org.mozilla.javascript.ast.XmlLiteral;
import org.mozilla.javascript.ast.XmlRef;
import org.mozilla.javascript.ast.Yield;

public class BasicRhinoConverter extends RhinoConverter implements RhinoAstConverter {

    /**
     * Shared by every binary-shaped node: the left side is converted before the right, so a
     * comment lying between the two operands is still unclaimed when the right side is converted
     * and goes to it. The operator is looked up from the Rhino token type of the node itself, so
     * the same code serves plain infix operators, assignments, property access and object
     * properties.
     */
    private BaseNode convertInfix(Infix infix, InfixExpression node) {
        infix.setLeft(doConvert(node.getLeft(), infix));
        infix.setOperator(Operators.getByCode(node.getType()));
        infix.setRight(doConvert(node.getRight(), infix));
        return infix;
    }

    public BaseNode convert(Assignment node) {
        // Rhino assignments are infix expressions, so the target and value become the left and
        // right sides of the compiler's Assignment node.
        com.sencha.tools.compiler.ast.js.Assignment assignment = new com.sencha.tools.compiler.ast.js.Assignment();
        return convertInfix(assignment, node);
    }

    
    public BaseNode convert(PropertyGet node) {
        com.sencha.tools.compiler.ast.js.PropertyGet prop = new com.sencha.tools.compiler.ast.js.PropertyGet();
        return convertInfix(prop, node);
    }

    
    public BaseNode convert(ArrayLiteral node) {
        // Elements are converted and added in source order, so the element order and the comment
        // claiming both follow the text.
        com.sencha.tools.compiler.ast.js.ArrayLiteral lit = new com.sencha.tools.compiler.ast.js.ArrayLiteral();
        for(AstNode child: node.getElements()) {
            lit.addElement(doConvert(child, lit));
        }
        return lit;
    }

    
    public BaseNode convert(Block node) {
        com.sencha.tools.compiler.ast.js.Block block = new com.sencha.tools.compiler.ast.js.Block();
        // Iterates Rhino's linked child list and casts each child to AstNode; this assumes every
        // statement in the block is an AstNode.
        for(Node child: node) {
            block.addElement(doConvert((AstNode) child, block));
        }
        return block;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.CatchClause node) {
        com.sencha.tools.compiler.ast.js.CatchClause clause = new com.sencha.tools.compiler.ast.js.CatchClause();
        // Name, condition and body are converted in source order; the catch condition is usually
        // absent, and doConvert then gives null.
        clause.setName((Name) doConvert(node.getVarName(), clause));
        clause.setCondition(doConvert(node.getCatchCondition(), clause));
        clause.setBody((com.sencha.tools.compiler.ast.js.Block) doConvert(node.getBody(), clause));
        return clause;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.Comment node) {
        com.sencha.tools.compiler.ast.js.Comment comment;
        // Only BLOCK_COMMENT maps to a BlockComment; every other Rhino comment type becomes a
        // LineComment.
        if (node.getCommentType() == Token.CommentType.BLOCK_COMMENT) {
            comment = new BlockComment();
        } else {
            comment = new LineComment();
        }
        comment.setValue(node.getValue());
        return comment;
    }

    
    public BaseNode convert(ConditionalExpression node) {
        com.sencha.tools.compiler.ast.js.ConditionalExpression cond = new com.sencha.tools.compiler.ast.js.ConditionalExpression();
        // Test, true branch and false branch are converted in the order they appear in `a ? b :
        // c`, so comments go to the first branch that follows them.
        cond.setTest(doConvert(node.getTestExpression(), cond));
        cond.setTrue(doConvert(node.getTrueExpression(), cond));
        cond.setFalse(doConvert(node.getFalseExpression(), cond));
        return cond;
    }

    
    public BaseNode convert(ElementGet node) {
        com.sencha.tools.compiler.ast.js.ElementGet get = new com.sencha.tools.compiler.ast.js.ElementGet();
        get.setTarget(doConvert(node.getTarget(), get));
        get.setElement(doConvert(node.getElement(), get));
        return get;
    }

    
    public BaseNode convert(EmptyExpression node) {
        // Carries no data from the Rhino node, because an empty expression has no children or
        // value.
        return new com.sencha.tools.compiler.ast.js.EmptyExpression();
    }

    
    public BaseNode convert(ErrorNode node) {
        // Only the parser's message is kept, so a tree built from source with syntax errors can
        // still be converted.
        com.sencha.tools.compiler.ast.js.ErrorNode err = new com.sencha.tools.compiler.ast.js.ErrorNode();
        err.setMessage(node.getMessage());
        return err;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.ExpressionStatement node) {
        com.sencha.tools.compiler.ast.js.ExpressionStatement stmt = new com.sencha.tools.compiler.ast.js.ExpressionStatement();
        stmt.setExpression(doConvert(node.getExpression(), stmt));
        return stmt;
    }

    
    public BaseNode convert(FunctionCall node) {
        com.sencha.tools.compiler.ast.js.FunctionCall call = new com.sencha.tools.compiler.ast.js.FunctionCall();
        // The callee is converted before the arguments, matching source order for comment
        // claiming.
        call.setTarget(doConvert(node.getTarget(), call));
        for(AstNode arg: node.getArguments()) {
            call.addArgument(doConvert(arg, call));
        }
        return call;
    }

    
    public BaseNode convert(IfStatement node) {
        com.sencha.tools.compiler.ast.js.IfStatement stmt = new com.sencha.tools.compiler.ast.js.IfStatement();
        stmt.setCondition(doConvert(node.getCondition(), stmt));
        stmt.setThen(doConvert(node.getThenPart(), stmt));
        // A missing else part gives null through doConvert, so the else slot is null for an if
        // without an else.
        stmt.setElse(doConvert(node.getElsePart(), stmt));
        return stmt;
    }

    
    public BaseNode convert(InfixExpression node) {
        // Covers all binary operators that do not have a more specific Rhino subclass handled
        // above.
        Infix infix = new Infix();
        return convertInfix(infix, node);
    }

    
    public BaseNode convert(Jump node) {
        // Yields an empty JumpNode; nothing from the Rhino node is copied.
        return new JumpNode();
    }

    
    public BaseNode convert(KeywordLiteral node) {
        com.sencha.tools.compiler.ast.js.KeywordLiteral lit = new com.sencha.tools.compiler.ast.js.KeywordLiteral();
        // The Rhino token type is stored as the code, and it tells which keyword (for example
        // this, null, true or false) the literal is.
        lit.setCode(node.getType());
        return lit;
    }

    
    public BaseNode convert(LabeledStatement node) {
        com.sencha.tools.compiler.ast.js.LabeledStatement lbl = new com.sencha.tools.compiler.ast.js.LabeledStatement();
        // A statement can carry several labels (`a: b: stmt`), so each one is converted and added
        // before the labelled statement.
        for(Label l: node.getLabels()) {
            lbl.addLabel((com.sencha.tools.compiler.ast.js.Label) doConvert(l, lbl));            
        }
        lbl.setStatement(doConvert(node.getStatement(), lbl));
        return lbl;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.Name node) {
        Name name = new Name();
        // Keeps only the identifier text; scope details from Rhino are not carried over.
        name.setValue(node.getIdentifier());
        return name;
    }

    
    public BaseNode convert(NumberLiteral node) {
        com.sencha.tools.compiler.ast.js.NumberLiteral num = new com.sencha.tools.compiler.ast.js.NumberLiteral();
        // Stores the parsed numeric value, not the source spelling of the number.
        num.setValue(node.getNumber());
        return num;
    }

    
    public BaseNode convert(ObjectLiteral node) {
        com.sencha.tools.compiler.ast.js.ObjectLiteral obj = new com.sencha.tools.compiler.ast.js.ObjectLiteral();
        // Each property goes back through doConvert and is then cast to the compiler's
        // ObjectProperty, which relies on ObjectProperty nodes converting to that type.
        for(ObjectProperty prop: node.getElements()) {
            obj.addElement((com.sencha.tools.compiler.ast.js.ObjectProperty) doConvert(prop, obj));
        }
        return obj;
    }

    
    public BaseNode convert(ObjectProperty node) {
        // A property is stored as an infix pair, with the key on the left and the value on the
        // right.
        com.sencha.tools.compiler.ast.js.ObjectProperty prop = new com.sencha.tools.compiler.ast.js.ObjectProperty();
        return convertInfix(prop, node);
    }

    
    public BaseNode convert(ParenthesizedExpression node) {
        // doConvert never lets a parenthesized expression claim comments, so a comment before `(`
        // stays pending for the expression inside or a later node.
        com.sencha.tools.compiler.ast.js.ParenthesizedExpression paren = new com.sencha.tools.compiler.ast.js.ParenthesizedExpression();
        paren.setExpr(doConvert(node.getExpression(), paren));
        return paren;
    }

    
    public BaseNode convert(RegExpLiteral node) {
        com.sencha.tools.compiler.ast.js.RegExpLiteral lit = new com.sencha.tools.compiler.ast.js.RegExpLiteral();
        // The pattern text and the flags are kept apart, so `/ab/gi` gives the value `ab` and the
        // flags `gi`.
        lit.setValue(node.getValue());
        lit.setFlags(node.getFlags());
        return lit;
    }

    
    public BaseNode convert(ReturnStatement node) {
        com.sencha.tools.compiler.ast.js.ReturnStatement ret = new com.sencha.tools.compiler.ast.js.ReturnStatement();
        // A bare `return;` has no value, so the return value is null.
        ret.setReturnValue(doConvert(node.getReturnValue(), ret));
        return ret;
    }

    
    public BaseNode convert(StringLiteral node) {
        com.sencha.tools.compiler.ast.js.StringLiteral lit = new com.sencha.tools.compiler.ast.js.StringLiteral();
        lit.setValue(node.getValue());
        // The quote character is kept alongside the value so output can reuse the original single
        // or double quote.
        lit.setQuoteCharacter(node.getQuoteCharacter());
        return lit;
    }

    
    public BaseNode convert(SwitchCase node) {
        com.sencha.tools.compiler.ast.js.SwitchCase sc = new com.sencha.tools.compiler.ast.js.SwitchCase();
        // When the expression is null, as for a default clause, doConvert gives null.
        sc.setExpression(doConvert(node.getExpression(), sc));
        // The statement list can be null, for example for a case that falls straight through to
        // the next, so it is checked before iterating.
        if (node.getStatements() != null) {
            for(AstNode child: node.getStatements()) {
                sc.addElement(doConvert(child, sc));
            }
        }
        return sc;
    }

    
    public BaseNode convert(ThrowStatement node) {
        com.sencha.tools.compiler.ast.js.ThrowStatement th = new com.sencha.tools.compiler.ast.js.ThrowStatement();
        th.setExpr(doConvert(node.getExpression(), th));
        return th;
    }

    
    public BaseNode convert(TryStatement node) {
        com.sencha.tools.compiler.ast.js.TryStatement stmt = new com.sencha.tools.compiler.ast.js.TryStatement();
        // Try block, catch clauses and finally block are converted in source order; without a
        // finally block the slot is null.
        stmt.setTryBlock(doConvert(node.getTryBlock(), stmt));
        for(AstNode c: node.getCatchClauses()) {
            stmt.addCatchClause(doConvert(c, stmt));
        }
        stmt.setFinallyBlock(doConvert(node.getFinallyBlock(), stmt));
        return stmt;
    }

    
    public BaseNode convert(UnaryExpression node) {
        Unary unary = new Unary();
        unary.setOperand(doConvert(node.getOperand(), unary));
        // The operator code comes from getOperator rather than the node type, and the postfix flag
        // tells `i++` from `++i` for the same operator.
        unary.setOperator(Operators.getByCode(node.getOperator()));
        unary.setPostfix(node.isPostfix());
        return unary;
    }

    
    public BaseNode convert(VariableDeclaration node) {
        com.sencha.tools.compiler.ast.js.VariableDeclaration decl = new com.sencha.tools.compiler.ast.js.VariableDeclaration();
        // Each declarator is cast to VariableInitializer, which relies on Rhino declarators
        // converting to that type through the converter for VariableInitializer.
        for(AstNode var: node.getVariables()) {
            decl.addVariable((VariableInitializer)doConvert(var, decl));
        }
        // Records whether the declaration stands as a statement or sits inside another construct,
        // such as a for-loop initializer.
        decl.setStatement(node.isStatement());
        // The let flag is the negation of isVar, so it is set for every declaration that is not a
        // plain var, and a const declaration also has it set.
        decl.setLetInitializer(!node.isVar());
        decl.setConst(node.isConst());
        return decl;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.VariableInitializer node) {
        VariableInitializer init = new VariableInitializer();
        // The target is converted before the initializer; with no `= value`, the initializer is
        // null.
        init.setTarget(doConvert(node.getTarget(), init));
        init.setInitializer(doConvert(node.getInitializer(), init));
        return init;
    }

    
    public BaseNode convert(WithStatement node) {
        com.sencha.tools.compiler.ast.js.WithStatement w = new com.sencha.tools.compiler.ast.js.WithStatement();
        // Object expression first, then the body statement, in source order.
        w.setExpr(doConvert(node.getExpression(), w));
        w.setStatement(doConvert(node.getStatement(), w));
        return w;
    }

    
    public BaseNode convert(XmlFragment node) {
        // Fragments become empty placeholders; none of the fragment's content is copied.
        return new com.sencha.tools.compiler.ast.js.XmlFragment();
    }

    
    public BaseNode convert(XmlLiteral node) {
        com.sencha.tools.compiler.ast.js.XmlLiteral lit = new com.sencha.tools.compiler.ast.js.XmlLiteral();
        // Each fragment is converted and cast to XmlFragment before it is added.
        for(AstNode f: node.getFragments()) {
            lit.addElement((com.sencha.tools.compiler.ast.js.XmlFragment) doConvert(f, lit));
        }
        return lit;
    }

    
    public BaseNode convert(XmlRef node) {
        com.sencha.tools.compiler.ast.js.XmlRef r = new com.sencha.tools.compiler.ast.js.XmlRef();
        // Only the namespace is converted, and a missing namespace gives null.
        r.setNamespace((Name) doConvert(node.getNamespace(), r));
        return r;
    }

    
    public BaseNode convert(Yield node) {
        YieldStatement y = new YieldStatement();
        // A bare `yield` has no value, giving null.
        y.setValue(doConvert(node.getValue(), y));
        return y;
    }

    
    public BaseNode convert(Scope node) {
        com.sencha.tools.compiler.ast.js.Scope scope = new com.sencha.tools.compiler.ast.js.Scope();
        // Same child walk as for blocks: each linked child is assumed to be an AstNode and is
        // added in order.
        for(Node child: node) {
            scope.addElement(doConvert((AstNode) child, scope));
        }
        return scope;
    }

    
    public BaseNode convert(ScriptNode node) {
        com.sencha.tools.compiler.ast.js.ScriptNode script = new com.sencha.tools.compiler.ast.js.ScriptNode();
        // The script's top-level children are converted in order; function and variable tables
        // kept by Rhino are not copied.
        for(Node child: node) {
            script.addElement(doConvert((AstNode) child, script));
        }
        return script;
    }

    
    public BaseNode convert(FunctionNode node) {
        com.sencha.tools.compiler.ast.js.FunctionNode func = new com.sencha.tools.compiler.ast.js.FunctionNode();
        // The name is null for an anonymous function, and the cast to Name passes a null through
        // unchanged.
        func.setName((Name) doConvert(node.getFunctionName(), func));
        for(AstNode param: node.getParams()) {
            func.addParam(doConvert(param, func));
        }
        // The body is converted after the parameters, while the member expression is converted
        // last, after the body.
        func.setBody(doConvert(node.getBody(), func));
        // The expression-closure flag marks a function whose body is a single expression rather
        // than a block.
        func.setExpressionClosure(node.isExpressionClosure());
        func.setMemberExpr(doConvert(node.getMemberExprNode(), func));
        return func;
    }

    
    public BaseNode convert(BreakStatement node) {
        com.sencha.tools.compiler.ast.js.BreakStatement brk = new com.sencha.tools.compiler.ast.js.BreakStatement();
        // A plain `break;` has no label, so the label is null.
        brk.setLabel((Name) doConvert(node.getBreakLabel(), brk));
        return brk;
    }

    
    public BaseNode convert(ContinueStatement node) {
        com.sencha.tools.compiler.ast.js.ContinueStatement stmt = new com.sencha.tools.compiler.ast.js.ContinueStatement();
        // Unlike break, the label is stored as a general node without a cast to Name.
        stmt.setLabel(doConvert(node.getLabel(), stmt));
        return stmt;
    }

    
    public BaseNode convert(org.mozilla.javascript.ast.Label node) {
        com.sencha.tools.compiler.ast.js.Label lbl = new com.sencha.tools.compiler.ast.js.Label();
        // Keeps only the label's name string; the label node has no children to convert.
        lbl.setName(node.getName());
        return lbl;
    }

    
    public BaseNode convert(SwitchStatement node) {
        com.sencha.tools.compiler.ast.js.SwitchStatement stmt = new com.sencha.tools.compiler.ast.js.SwitchStatement();
        stmt.setExpr(doConvert(node.getExpression(), stmt));
        // Each case is converted after the switch expression and is cast to SwitchCase, in source
        // order.
        for(AstNode c: node.getCases()) {
            stmt.addElement((com.sencha.tools.compiler.ast.js.SwitchCase) doConvert(c, stmt));
        }
        return stmt;
    }

    
    public BaseNode convert(ArrayComprehension node) {
        com.sencha.tools.compiler.ast.js.ArrayComprehension comp = new com.sencha.tools.compiler.ast.js.ArrayComprehension();
        // The result expression is converted first because it comes first in `[expr for (...) if
        // (...)]`, then the loops, then the optional filter.
        comp.setResult(doConvert(node.getResult(), comp));
        for(AstNode loop: node.getLoops()) {
            comp.addLoop(doConvert(loop, comp));
        }
        comp.setFilter(doConvert(node.getFilter(), comp));
        return comp;
    }

    
    public BaseNode convert(LetNode node) {
        com.sencha.tools.compiler.ast.js.LetNode l = new com.sencha.tools.compiler.ast.js.LetNode();
        // The variables are cast to VariableDeclaration; the body can be an expression or a block.
        l.setVariables((com.sencha.tools.compiler.ast.js.VariableDeclaration) doConvert(node.getVariables(), l));
        l.setBody(doConvert(node.getBody(), l));
        return l;
    }

    
    public BaseNode convert(Loop node) {
        com.sencha.tools.compiler.ast.js.Loop loop = new com.sencha.tools.compiler.ast.js.Loop();
        // Fallback for a loop type without its own overload; only the body is kept.
        loop.setBody(doConvert(node.getBody(), loop));
        return loop;
    }

    
    public BaseNode convert(DoLoop node) {
        com.sencha.tools.compiler.ast.js.DoLoop dl = new com.sencha.tools.compiler.ast.js.DoLoop();
        // The body is converted before the condition, matching `do body while (cond)`.
        dl.setBody(doConvert(node.getBody(), dl));
        dl.setCondition(doConvert(node.getCondition(), dl));
        return dl;
    }

    
    public BaseNode convert(ForLoop node) {
        com.sencha.tools.compiler.ast.js.ForLoop fl = new com.sencha.tools.compiler.ast.js.ForLoop();
        // Each of the three header parts can be empty in source such as `for (;;)`, and the
        // converted form mirrors whatever Rhino holds there.
        fl.setInitializer(doConvert(node.getInitializer(), fl));
        fl.setCondition(doConvert(node.getCondition(), fl));
        fl.setIncrement(doConvert(node.getIncrement(), fl));
        fl.setBody(doConvert(node.getBody(), fl));
        return fl;
    }

    
    public BaseNode convert(ForInLoop node) {
        com.sencha.tools.compiler.ast.js.ForInLoop fl = new com.sencha.tools.compiler.ast.js.ForInLoop();
        // The for-each flag tells `for each (x in o)` from `for (x in o)`, which share this node
        // type.
        fl.setForEach(node.isForEach());
        fl.setIterator(doConvert(node.getIterator(), fl));
        fl.setIteratedObject(doConvert(node.getIteratedObject(), fl));
        fl.setBody(doConvert(node.getBody(), fl));
        return fl;
    }

    
    public BaseNode convert(WhileLoop node) {
        com.sencha.tools.compiler.ast.js.WhileLoop wl = new com.sencha.tools.compiler.ast.js.WhileLoop();
        // The condition is converted before the body, matching source order.
        wl.setCondition(doConvert(node.getCondition(), wl));
        wl.setBody(doConvert(node.getBody(), wl));
        return wl;
    }

    
    public BaseNode convert(ArrayComprehensionLoop node) {
        com.sencha.tools.compiler.ast.js.ArrayComprehensionLoop ac = new com.sencha.tools.compiler.ast.js.ArrayComprehensionLoop();
        // Iterator, iterated object and body, in the same order as a for-in loop.
        ac.setIterator(doConvert(node.getIterator(), ac));
        ac.setIteratedObject(doConvert(node.getIteratedObject(), ac));
        ac.setBody(doConvert(node.getBody(), ac));
        return ac;
    }

    
    public BaseNode convert(NewExpression node) {
        com.sencha.tools.compiler.ast.js.NewExpression n = new com.sencha.tools.compiler.ast.js.NewExpression();
        // The constructor target comes first, then the arguments, then an optional trailing
        // object-literal initializer, which is null when absent.
        n.setTarget(doConvert(node.getTarget(), n));
        for(AstNode arg: node.getArguments()) {
            n.addArgument(doConvert(arg, n));
        }
        n.setInitializer((com.sencha.tools.compiler.ast.js.ObjectLiteral) doConvert(node.getInitializer(), n));
        return n;
    }

    
    public BaseNode convert(EmptyStatement node) {
        // An empty statement `;` maps to the same EmptyExpression node as an empty expression.
        return new com.sencha.tools.compiler.ast.js.EmptyExpression();
    }

    /**
     * Set at the start of convert(AstRoot) and stamped as the file name on every node that
     * doConvert produces.
     */
    private String _sourceName;

    /**
     * Pending comments, in the order the root's comment set yields them; doConvert takes from the
     * front and puts back at the front, so the order stays stable.
     */
    private List<CommentWrapper> _unclaimedComments = new ArrayList<CommentWrapper>();

    
    /**
     * Entry point for a whole file; it must run before node conversion for comments and file names
     * to be attached.
     */
    public BaseNode convert(AstRoot node) {
        RootNode root = new RootNode();
        // find arbitrary comments
        SortedSet<Comment> comments = node.getComments();
        // Set before any child is converted so that every node gets the file name.
        _sourceName = node.getSourceName();
        if (comments != null && comments.size() > 0) {
            for(Comment c: comments) {
                CommentWrapper cw = new CommentWrapper();
                cw.setComment(c);
                // The absolute offset is read once here; doConvert compares it with the running
                // absolute position of each node to decide ownership.
                cw.setAbsPosition(c.getAbsolutePosition());
                _unclaimedComments.add(cw);
            }
        }
        // Children are converted in order, so each pending comment is claimed by the first node
        // that starts after it.
        for(Node child: node) {
            root.addElement(doConvert((AstNode) child, root));
        }
        // Whatever remains, such as comments after the last statement, is attached to the root
        // with no parent.
        for(CommentWrapper comment: _unclaimedComments) {
            root.addComment((com.sencha.tools.compiler.ast.js.Comment) doConvert(comment.getComment(), null));
        }
        // Clearing the list lets the same converter handle another root without leftovers from
        // this one.
        _unclaimedComments.clear();
        return root;
    }


    /**
     * Running absolute offset of the node currently being converted; doConvert adds each child's
     * relative position to it and restores it afterwards.
     */
    int _absolutePosition = 0;

    /**
     * Converts one node, claims comments for it and records its location; all per-type convert
     * methods recurse through here.
     */
    public BaseNode doConvert(AstNode node, BaseNode parent) {
        // Null input gives null, which is what leaves optional parts like else, finally or labels
        // unset in the converted nodes.
        if (node == null) { return null; }

        // get the absolute position for this node
        int positionWas = _absolutePosition;
        // Rhino positions are relative to the parent, so the absolute position is the parent's
        // base plus this offset: a parent at 100 with a child at relative 5 gives 105.
        int absPosition = positionWas + node.getPosition();
        // Updated before the children are converted so that their relative positions are added to
        // this node's start.
        _absolutePosition = absPosition;

        // get all the comments which come before this node
        List<CommentWrapper> comments = new LinkedList<CommentWrapper>();
        // Comment nodes never claim other comments; this also keeps the conversion of a claimed
        // comment from taking more comments from the list.
        if (node instanceof Comment == false) {
            // Only the head of the list is taken while it starts strictly before this node: with
            // comments at 10 and 50 and a node at 30, only the comment at 10 is claimed. Because
            // this runs before the children are converted, a comment goes to the outermost node
            // that starts after it, not to its inner descendants.
            while (_unclaimedComments.isEmpty() == false
                    && _absolutePosition > _unclaimedComments.get(0).getAbsPosition()
                    && node instanceof ParenthesizedExpression == false) {
                // check to see if we have any comments which are this, or come
                // before this. Include them.
                comments.add(_unclaimedComments.remove(0));
            }

        }

        RhinoNodeConverter converter = getConverter(node);
        // The converter receives this instance, so its per-type conversion can recurse back
        // through doConvert.
        BaseNode node1 = converter.convert(node, this);
        // Restoring the base here lets the next sibling add its relative position to the parent's
        // start, not to this node's.
        _absolutePosition = positionWas;

        if(node1 != null) {
            node1.setParent(parent);
           
            node1.setFileName(_sourceName);
            node1.setLine(node.getLineno());
            // The offset keeps Rhino's relative position, while the position holds the computed
            // absolute one.
            node1.setOffset(node.getPosition());
            node1.setPosition(absPosition);

            for(CommentWrapper comment : comments) {
                // Claimed comments are converted with no parent; their recorded position is the
                // restored base plus the comment's own relative position.
                node1.addComment((com.sencha.tools.compiler.ast.js.Comment) doConvert(comment.getComment(), null));
            }
        } else {
            // bubble the unclaimed comments up to the previous level
            // so we can still use them
            _unclaimedComments.addAll(0, comments);
        }
        return node1;
    }

    /**
     * Pairs a Rhino comment with the absolute offset captured when the root's comments were
     * collected.
     */
    private class CommentWrapper {

        private Comment _comment;
        private int _absPosition;

        public Comment getComment() {
            return _comment;
        }

        public void setComment(Comment comment) {
            this._comment = comment;
        }

        public int getAbsPosition() {
            return _absPosition;
        }

        public void setAbsPosition(int absPosition) {
            this._absPosition = absPosition;
        }
    }
}
