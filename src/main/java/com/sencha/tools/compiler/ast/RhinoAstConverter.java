/*
 * Declares the visitor-style contract for turning a parsed Rhino syntax tree into this compiler's
 * BaseNode tree. It offers one convert overload per Rhino node class, each returning the BaseNode
 * built for that node, plus doConvert, which accepts any AstNode together with a parent BaseNode.
 * Java picks an overload from the static type of its argument, so a caller holding only an AstNode
 * cannot reach these overloads directly. RhinoConverter fills that gap: for each runtime class it
 * supplies a RhinoNodeConverter that casts the node and calls the matching overload on an
 * implementation passed in.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;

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
import org.mozilla.javascript.ast.Name;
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
import org.mozilla.javascript.ast.VariableInitializer;
import org.mozilla.javascript.ast.WhileLoop;
import org.mozilla.javascript.ast.WithStatement;
import org.mozilla.javascript.ast.XmlFragment;
import org.mozilla.javascript.ast.XmlLiteral;
import org.mozilla.javascript.ast.XmlRef;
import org.mozilla.javascript.ast.Yield;

/**
 * Generic converter for Rhino AstNodes
 *
 */
public interface RhinoAstConverter {
    /**
     * The 54 overloads below match, one for one and in the same order, the entries in
     * RhinoConverter's class map. A node type added here is reached through that map only if an
     * entry is added there as well, and a type listed in neither makes the lookup fall back to a
     * converter that returns null.
     */
    BaseNode convert(Assignment astNode);
    BaseNode convert(PropertyGet astNode);
    BaseNode convert(ArrayLiteral astNode);
    BaseNode convert(Block astNode);
    BaseNode convert(CatchClause astNode);
    BaseNode convert(Comment astNode);
    BaseNode convert(ConditionalExpression astNode);
    BaseNode convert(ElementGet astNode);
    BaseNode convert(EmptyExpression astNode);
    BaseNode convert(ErrorNode astNode);
    BaseNode convert(ExpressionStatement astNode);
    BaseNode convert(FunctionCall astNode);
    BaseNode convert(IfStatement astNode);
    BaseNode convert(InfixExpression astNode);
    BaseNode convert(Jump astNode);
    BaseNode convert(KeywordLiteral astNode);
    BaseNode convert(LabeledStatement astNode);
    BaseNode convert(Name astNode);
    BaseNode convert(NumberLiteral astNode);
    BaseNode convert(ObjectLiteral astNode);
    BaseNode convert(ObjectProperty astNode);
    BaseNode convert(ParenthesizedExpression astNode);
    BaseNode convert(RegExpLiteral astNode);
    BaseNode convert(ReturnStatement astNode);
    BaseNode convert(StringLiteral astNode);
    BaseNode convert(SwitchCase astNode);
    BaseNode convert(ThrowStatement astNode);
    BaseNode convert(TryStatement astNode);
    BaseNode convert(UnaryExpression astNode);
    BaseNode convert(VariableDeclaration astNode);
    BaseNode convert(VariableInitializer astNode);
    BaseNode convert(WithStatement astNode);
    BaseNode convert(XmlFragment astNode);
    BaseNode convert(XmlLiteral astNode);
    BaseNode convert(XmlRef astNode);
    BaseNode convert(Yield astNode);
    /**
     * Scope, ScriptNode, FunctionNode and AstRoot form one Rhino class chain: FunctionNode and
     * AstRoot extend ScriptNode, which extends Scope. Each still has its own overload, because
     * RhinoConverter looks up the exact runtime class and never falls back to a superclass entry.
     */
    BaseNode convert(Scope astNode);
    BaseNode convert(ScriptNode astNode);
    BaseNode convert(FunctionNode astNode);
    BaseNode convert(BreakStatement astNode);
    BaseNode convert(ContinueStatement astNode);
    BaseNode convert(Label astNode);
    BaseNode convert(SwitchStatement astNode);
    BaseNode convert(ArrayComprehension astNode);
    BaseNode convert(LetNode astNode);
    /**
     * Loop is the Rhino superclass of the loop types that follow. Because lookup is by exact
     * class, a DoLoop or ForLoop goes to its own overload, and this one is reached only for a node
     * whose runtime class is Loop itself.
     */
    BaseNode convert(Loop astNode);
    BaseNode convert(DoLoop astNode);
    BaseNode convert(ForLoop astNode);
    BaseNode convert(ForInLoop astNode);
    BaseNode convert(WhileLoop astNode);
    BaseNode convert(ArrayComprehensionLoop astNode);
    BaseNode convert(NewExpression astNode);
    BaseNode convert(AstRoot astNode);
    BaseNode convert(EmptyStatement astNode);
    
    /**
     * Unlike the overloads, this takes the node only as the base AstNode type plus a parent
     * BaseNode, so it can accept a node of any type. RhinoConverter.getConverter gives one way to
     * route such a node to its typed overload.
     */
    BaseNode doConvert(AstNode node, BaseNode parent);

}
