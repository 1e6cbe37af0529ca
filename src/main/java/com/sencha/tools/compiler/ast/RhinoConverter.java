/*
 * Routes a Rhino AST node to the RhinoAstConverter overload written for its exact class. A static
 * map, built once when the class loads, holds one small RhinoNodeConverter per Rhino node class.
 * Each of these casts the incoming AstNode to its key's type and calls converter.convert with it,
 * so Java's compile-time overload choice is driven by the node's runtime class. getConverter looks
 * the node's class up in that map and, for any class without an entry, returns a shared converter
 * that yields null. The map and the fallback are static and shared by every RhinoConverter
 * instance, so instances carry no state of their own.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;

import java.util.HashMap;
import java.util.Map;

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
import org.slf4j.Logger;

/**
 * Has no instance fields, so a new instance per use and one shared instance give the same lookups.
 */
public class RhinoConverter 
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    // maps each concrete Rhino node class to a converter dispatching to the typed overload
    private static Map<Class,RhinoNodeConverter> _converterMap = new HashMap<Class,RhinoNodeConverter>()
    {
        {
            // The anonymous HashMap subclass fills itself in an instance initializer. Each entry's
            // cast matches its key, so it succeeds only when convert receives the same node (or
            // one of the same exact class) that was used to pick this entry; any other node throws
            // ClassCastException.
            put(Assignment.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Assignment)node); }});
            put(PropertyGet.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((PropertyGet)node); }});
            put(ArrayLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ArrayLiteral)node); }});
            put(Block.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Block)node); }});
            put(CatchClause.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((CatchClause)node); }});
            put(Comment.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Comment)node); }});
            put(ConditionalExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ConditionalExpression)node); }});
            put(ElementGet.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ElementGet)node); }});
            put(EmptyExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((EmptyExpression)node); }});
            put(ErrorNode.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ErrorNode)node); }});
            put(ExpressionStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ExpressionStatement)node); }});
            put(FunctionCall.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((FunctionCall)node); }});
            put(IfStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((IfStatement)node); }});
            put(InfixExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((InfixExpression)node); }});
            // This entry matches only nodes whose runtime class is exactly Jump. BreakStatement,
            // ContinueStatement and SwitchStatement, which Rhino derives from Jump, are routed by
            // their own entries further down.
            put(Jump.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Jump)node); }});
            put(KeywordLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((KeywordLiteral)node); }});
            put(LabeledStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((LabeledStatement)node); }});
            put(Name.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Name)node); }});
            put(NumberLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((NumberLiteral)node); }});
            put(ObjectLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ObjectLiteral)node); }});
            put(ObjectProperty.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ObjectProperty)node); }});
            put(ParenthesizedExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ParenthesizedExpression)node); }});
            put(RegExpLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((RegExpLiteral)node); }});
            put(ReturnStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ReturnStatement)node); }});
            put(StringLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((StringLiteral)node); }});
            // SwitchCase keys a separate entry from SwitchStatement below; neither is found
            // through the other.
            put(SwitchCase.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((SwitchCase)node); }});
            put(ThrowStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ThrowStatement)node); }});
            put(TryStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((TryStatement)node); }});
            put(UnaryExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((UnaryExpression)node); }});
            put(VariableDeclaration.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((VariableDeclaration)node); }});
            put(VariableInitializer.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((VariableInitializer)node); }});
            put(WithStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((WithStatement)node); }});
            put(XmlFragment.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((XmlFragment)node); }});
            put(XmlLiteral.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((XmlLiteral)node); }});
            put(XmlRef.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((XmlRef)node); }});
            put(Yield.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Yield)node); }});
            // Scope, ScriptNode and FunctionNode (and AstRoot later on) sit in one Rhino
            // inheritance chain. HashMap.get matches the class object exactly, so a FunctionNode
            // is cast to FunctionNode and never to ScriptNode or Scope. Removing the FunctionNode
            // entry would send such nodes to the null-returning fallback rather than to the
            // ScriptNode overload.
            put(Scope.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Scope)node); }});
            put(ScriptNode.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ScriptNode)node); }});
            put(FunctionNode.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((FunctionNode)node); }});
            put(BreakStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((BreakStatement)node); }});
            put(ContinueStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ContinueStatement)node); }});
            put(Label.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Label)node); }});
            put(SwitchStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((SwitchStatement)node); }});
            put(ArrayComprehension.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ArrayComprehension)node); }});
            put(LetNode.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((LetNode)node); }});
            // This entry catches only nodes whose class is exactly Loop. DoLoop, ForLoop,
            // ForInLoop, WhileLoop and ArrayComprehensionLoop, all Rhino subclasses of Loop, need
            // the separate entries that follow, and ArrayComprehensionLoop likewise does not reach
            // the ForInLoop entry.
            put(Loop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((Loop)node); }});
            put(DoLoop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((DoLoop)node); }});
            put(ForLoop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ForLoop)node); }});
            put(ForInLoop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ForInLoop)node); }});
            put(WhileLoop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((WhileLoop)node); }});
            put(ArrayComprehensionLoop.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((ArrayComprehensionLoop)node); }});
            put(NewExpression.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((NewExpression)node); }});
            // AstRoot is the node Rhino's parser returns for a whole script. Its own entry keeps
            // it from being looked up as a plain ScriptNode.
            put(AstRoot.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((AstRoot)node); }});
            // This map and RhinoAstConverter's overloads list the same 54 classes in the same
            // order. An overload added without an entry here is unreachable through this lookup,
            // and an entry added without an overload does not compile.
            put(EmptyStatement.class,new RhinoNodeConverter() {public BaseNode convert(AstNode node, RhinoAstConverter converter) { return converter.convert((EmptyStatement)node); }});
        }
    };

    /**
     * Shared fallback for classes absent from the map. It ignores both arguments and returns null,
     * so callers get a null BaseNode, not an exception, for any unlisted node type and must be
     * ready for it.
     */
    private static final RhinoNodeConverter _noOp = new RhinoNodeConverter() {
        public BaseNode convert(AstNode node, RhinoAstConverter converter) {
            return null;
        }
    };
    
    /**
     * Meant to be used as getConverter(node).convert(node, impl). For example, a Name node yields
     * the Name entry, whose convert casts to Name and calls impl.convert(Name), while a node of an
     * unlisted class yields the no-op converter and so a null result.
     */
    public RhinoNodeConverter getConverter(AstNode node) {
        // Keys are exact Class objects, so a subclass never matches its parent's entry. A null
        // node throws NullPointerException here, at getClass().
        RhinoNodeConverter convert =  _converterMap.get(node.getClass());
        // The method itself never returns null, so the caller can call convert without a check;
        // null appears only as that converter's result.
        if (convert == null) convert = _noOp;
        return convert;
    }
    
}
