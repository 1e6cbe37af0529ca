/*
 * Defines the double-dispatch contract for walking the syntax tree: a caller hands a node to
 * visit, the node calls back the one onXxx method for its own type, and a node's descend passes
 * each child back through visit. Recursion into children therefore continues only when descend is
 * called, such as from inside an onXxx handler. The visitor also carries a context value of type
 * T, set and read through the accessor pair, which handlers can share across the nodes of one
 * walk.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * Visitor over the AST. {@link BaseNodeVisitor} is the base to extend: its {@code visit} calls
 * the node back, which calls the matching {@code onXxx} method.
 */
public interface NodeVisitor<T> {

    /**
     * The interface fixes only the context's type; what it holds and when it is set are up to each
     * implementation.
     */
    void setContext(T context);

    T getContext();

    /**
     * Single entry point for any node; FunctionCall.descend calls it once for the target and once
     * per argument, so a call with two arguments yields three visits.
     */
    void visit(BaseNode node);

    void onObjectLiteral(ObjectLiteral node);

    void onObjectProperty(ObjectProperty node);

    void onStringLiteral(StringLiteral node);

    void onBlock(Block node);

    void onLineComment(LineComment node);

    void onBlockComment(BlockComment node);

    void onScope(Scope node);

    void onArrayLiteral(ArrayLiteral node);

    void onConditionalExpression(ConditionalExpression node);

    void onAssignment(Assignment node);

    void onInfix(Infix node);

    void onElementGet(ElementGet node);

    void onUnary(Unary node);

    void onEmptyExpression(EmptyExpression node);

    void onError(ErrorNode node);

    void onExpressionStatement(ExpressionStatement node);

    /**
     * Reached from FunctionCall.doVisit; a handler that wants the target and arguments visited
     * must call node.descend with this visitor, otherwise the walk stops at the call.
     */
    void onFunctionCall(FunctionCall node);

    void onIfStatement(IfStatement node);

    void onJumpNode(JumpNode node);

    void onKeywordLiteral(KeywordLiteral node);

    void onLabel(Label node);

    void onLabeledStatement(LabeledStatement node);

    void onName(Name node);

    void onNumberLiteral(NumberLiteral node);

    void onParenthesizedExpression(ParenthesizedExpression node);

    void onRegExpLiteral(RegExpLiteral node);

    void onReturnStatement(ReturnStatement node);

    void onSwitchCase(SwitchCase node);

    void onThrowStatement(ThrowStatement node);

    void onTryStatement(TryStatement node);

    void onVariableDeclaration(VariableDeclaration node);

    void onVariableInitializer(VariableInitializer node);

    void onWithStatement(WithStatement node);

    void onXmlFragment(XmlFragment node);

    void onXmlLiteral(XmlLiteral node);

    void onXmlRef(XmlRef node);

    void onYieldStatement(YieldStatement node);

    void onScriptNode(ScriptNode node);

    void onFunctionNode(FunctionNode node);

    void onBreakStatement(BreakStatement node);

    void onContinueStatement(ContinueStatement node);

    void onSwitchStatement(SwitchStatement node);

    void onForInLoop(ForInLoop node);

    void onArrayComprehensionLoop(ArrayComprehensionLoop node);

    void onArrayComprehension(ArrayComprehension node);

    void onLoop(Loop node);

    void onLetNode(LetNode node);

    void onDoLoop(DoLoop node);

    void onForLoop(ForLoop node);

    void onWhileLoop(WhileLoop node);

    void onNewExpression(NewExpression node);

    void onRootNode(RootNode node);

    void onPropertyGet(PropertyGet node);

    void onCatchClause(CatchClause node);

    void onClassDeclaration(ClassDeclaration node);

    void onGetAccessor(GetAccessor node);

    void onSetAccessor(SetAccessor node);

    void onDefaultParameter(DefaultParameter node);

    void onSpreadExpression(SpreadExpression node);

    void onRestParameter(RestParameter node);

    void onImportSpecifier(ImportSpecifier node);

    void onImportDeclaration(ImportDeclaration node);

    void onExportDeclaration(ExportDeclaration node);

    void onExportSpecifier(ExportSpecifier node);

    void onForOfLoop(ForOfLoop node);

    void onAwaitExpression(AwaitExpression node);

    void onTemplateLiteralExpression(TemplateLiteralExpression node);

    void onTemplateLiteralPortion(TemplateLiteralPortion node);

    void onTemplateSubstitution(TemplateSubstitution node);

    void onComputedName(ComputedName node);

    void onArrayPattern(ArrayPattern node);

    /**
     * Like every method here this has no default body, so each concrete implementation must define
     * it, and adding a node type means adding a callback here and in every such implementation.
     */
    void onObjectPattern(ObjectPattern node);

}
