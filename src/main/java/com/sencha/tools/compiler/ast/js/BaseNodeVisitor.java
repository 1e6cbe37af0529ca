/*
 * Depth-first walker over the AST, built on double dispatch: visit hands a node to its doVisit,
 * the node calls back the matching onXxx method, and most onXxx defaults call descend, which feeds
 * each child back into visit. A subclass overrides onXxx to act on one node type. Work placed
 * before its super call runs before the children, work placed after runs once they are done, and
 * leaving the super call out prunes that subtree. String, number and regexp literals, labels,
 * errors, empty expressions and comments stop the walk at that node.
 */
package com.sencha.tools.compiler.ast.js;

import com.sencha.tools.compiler.sources.SourceFile;

/**
 * The base class for AST visitors. Visit the root of any AST with
 * an instance of this class to walk the tree in depth-first order. <p>
 * To use this class for any purpose, override the {@code onXxx}
 * methods; the default implementation either does nothing (for terminals and
 * comments) or calls {@link BaseNode#descend} on the node being visited.
 */
public class BaseNodeVisitor<T> implements NodeVisitor<T> {
  /**
   * Stays null until setContext is called; one value per visitor instance, so every handler in a
   * walk sees the same object through getContext.
   */
  private T _context;
  /**
   * Held only for subclasses; the traversal itself never sets or reads it.
   */
  private SourceFile _currentFile;
    
  @Override
  public void setContext(final T context) {
    _context = context;
  }

  @Override
  public void visit(final BaseNode node) {
    // Null children are dropped here, which lets node descend methods pass optional parts such as
    // a missing superclass or default value straight through.
    if (node != null) {
      // doVisit is package-private on BaseNode and calls the handler for the node's exact class,
      // so a subclass node such as ArrayPattern reaches onArrayPattern rather than onArrayLiteral.
      node.doVisit(this);
    }
  }


  @Override
  public T getContext() {
    return _context;
  }


  /**
   * Calls descend directly, so the root's own onXxx handler never runs, only those of its
   * descendants; unlike visit there is no null check, so a null node throws NullPointerException.
   */
  public void walk(final BaseNode node) {
    node.descend(this);
  }


  @Override
  public void onObjectLiteral(final ObjectLiteral node) {
    node.descend(this);
  }


  @Override
  public void onObjectProperty(final ObjectProperty node) {
    node.descend(this);
  }


  @Override
  public void onStringLiteral(final StringLiteral node) {
  // no work
  }


  @Override
  public void onBlock(final Block node) {
    node.descend(this);
  }


  /**
   * Comments added through addComment sit in a node's comment list and reach this handler only
   * when passed to visit, as CommentNodevisitor does.
   */
  @Override
  public void onLineComment(final LineComment node) {
  // not bothering with comments
  }


  @Override
  public void onBlockComment(final BlockComment node) {
  // not bothering
  }


  @Override
  public void onScope(final Scope node) {
    node.descend(this);
  }


  @Override
  public void onArrayLiteral(final ArrayLiteral node) {
    node.descend(this);
  }


  @Override
  public void onConditionalExpression(final ConditionalExpression node) {
    node.descend(this);
  }


  @Override
  public void onAssignment(final Assignment node) {
    node.descend(this);
  }


  @Override
  public void onInfix(final Infix node) {
    node.descend(this);
  }


  @Override
  public void onElementGet(final ElementGet node) {
    node.descend(this);
  }


  @Override
  public void onUnary(final Unary node) {
    node.descend(this);
  }


  @Override
  public void onEmptyExpression(final EmptyExpression node) {
    // no work
  }


  @Override
  public void onError(final ErrorNode node) {
    // no work
  }


  @Override
  public void onExpressionStatement(final ExpressionStatement node) {
    node.descend(this);
  }


  @Override
  public void onFunctionCall(final FunctionCall node) {
    node.descend(this);
  }


  @Override
  public void onIfStatement(final IfStatement node) {
    node.descend(this);
  }


  @Override
  public void onJumpNode(final JumpNode node) {
    node.descend(this);
  }


  /**
   * Unlike the other literal handlers, this one still calls descend, so any children
   * KeywordLiteral defines are walked.
   */
  @Override
  public void onKeywordLiteral(final KeywordLiteral node) {
    node.descend(this);
  }


  @Override
  public void onLabel(final Label node) {
  // labels have no children
  }


  @Override
  public void onLabeledStatement(final LabeledStatement node) {
    node.descend(this);
  }


  /**
   * ComputedName extends Name but dispatches to onComputedName, so overriding only this method
   * misses computed names.
   */
  @Override
  public void onName(final Name node) {
    node.descend(this);
  }


  @Override
  public void onNumberLiteral(final NumberLiteral node) {
  // number nodes are terminals
  }


  @Override
  public void onParenthesizedExpression(final ParenthesizedExpression node) {
    node.descend(this);
  }


  @Override
  public void onRegExpLiteral(final RegExpLiteral node) {
  // regexp literal nodes are terminals
  }


  @Override
  public void onReturnStatement(final ReturnStatement node) {
    node.descend(this);
  }


  @Override
  public void onSwitchCase(final SwitchCase node) {
    node.descend(this);
  }


  @Override
  public void onThrowStatement(final ThrowStatement node) {
    node.descend(this);
  }


  @Override
  public void onTryStatement(final TryStatement node) {
    node.descend(this);
  }


  @Override
  public void onVariableDeclaration(final VariableDeclaration node) {
    node.descend(this);
  }


  @Override
  public void onVariableInitializer(final VariableInitializer node) {
    node.descend(this);
  }


  @Override
  public void onWithStatement(final WithStatement node) {
    node.descend(this);
  }


  @Override
  public void onXmlFragment(final XmlFragment node) {
    node.descend(this);
  }


  @Override
  public void onXmlLiteral(final XmlLiteral node) {
    node.descend(this);
  }


  @Override
  public void onXmlRef(final XmlRef node) {
    node.descend(this);
  }


  @Override
  public void onYieldStatement(final YieldStatement node) {
    node.descend(this);
  }


  @Override
  public void onScriptNode(final ScriptNode node) {
    node.descend(this);
  }


  @Override
  public void onFunctionNode(final FunctionNode node) {
    node.descend(this);
  }


  @Override
  public void onBreakStatement(final BreakStatement node) {
    node.descend(this);
  }


  @Override
  public void onContinueStatement(final ContinueStatement node) {
    node.descend(this);
  }


  @Override
  public void onSwitchStatement(final SwitchStatement node) {
    node.descend(this);
  }


  @Override
  public void onForInLoop(final ForInLoop node) {
    node.descend(this);
  }


  /**
   * ArrayComprehensionLoop extends ForInLoop yet dispatches here, so loops inside comprehensions
   * never reach onForInLoop.
   */
  @Override
  public void onArrayComprehensionLoop(final ArrayComprehensionLoop node) {
    node.descend(this);
  }


  /**
   * ArrayComprehension's descend visits the result first, then each loop in insertion order, then
   * the filter if present.
   */
  @Override
  public void onArrayComprehension(final ArrayComprehension node) {
    node.descend(this);
  }


  @Override
  public void onLoop(final Loop node) {
    node.descend(this);
  }


  @Override
  public void onLetNode(final LetNode node) {
    node.descend(this);
  }


  @Override
  public void onDoLoop(final DoLoop node) {
    node.descend(this);
  }


  @Override
  public void onForLoop(final ForLoop node) {
    node.descend(this);
  }


  @Override
  public void onWhileLoop(final WhileLoop node) {
    node.descend(this);
  }


  @Override
  public void onNewExpression(final NewExpression node) {
    node.descend(this);
  }


  @Override
  public void onRootNode(final RootNode node) {
    node.descend(this);
  }


  @Override
  public void onPropertyGet(final PropertyGet node) {
    node.descend(this);
  }


  @Override
  public void onCatchClause(final CatchClause node) {
    node.descend(this);
  }


  @Override
  public void onClassDeclaration(final ClassDeclaration node) {
    node.descend(this);
  }


  @Override
  public void onGetAccessor(final GetAccessor node) {
    node.descend(this);
  }


  @Override
  public void onSetAccessor(final SetAccessor node) {
    node.descend(this);
  }

  @Override
  public void onDefaultParameter(final DefaultParameter node) {
    node.descend(this);
  }

  @Override
  public void onSpreadExpression(final SpreadExpression node) {
    node.descend(this);
  }

  @Override
  public void onRestParameter(final RestParameter node) {
    node.descend(this);
  }

  @Override
  public void onImportSpecifier(final ImportSpecifier node) {
    node.descend(this);
  }

  @Override
  public void onImportDeclaration(final ImportDeclaration node) {
    node.descend(this);
  }

  @Override
  public void onExportDeclaration(final ExportDeclaration node) {
    node.descend(this);
  }

  @Override
  public void onExportSpecifier(final ExportSpecifier node) {
    node.descend(this);
  }

  @Override
  public void onForOfLoop(final ForOfLoop node) {
    node.descend(this);
  }

  @Override
  public void onAwaitExpression(final AwaitExpression node) {
    node.descend(this);
  }
  
  @Override
  public void onTemplateLiteralExpression(final TemplateLiteralExpression node) {
    node.descend(this);
  }

  @Override
  public void onTemplateLiteralPortion(final TemplateLiteralPortion node) {
    node.descend(this);
  }

  @Override
  public void onTemplateSubstitution(final TemplateSubstitution node) {
    node.descend(this);
  }

  @Override
  public void onComputedName(final ComputedName node) {
    node.descend(this);
  }

  /**
   * ArrayPattern subclasses ArrayLiteral but is dispatched here, so code that must treat patterns
   * and literals alike has to override both handlers.
   */
  @Override
  public void onArrayPattern(final ArrayPattern node) {
    node.descend(this);
  }

  @Override
  public void onObjectPattern(final ObjectPattern node) {
    node.descend(this);
  }
  
    /**
     * Returns whatever setCurrentFile stored last, or null if it was never called.
     */
    public SourceFile getCurrentFile() {
      return _currentFile;
    }
  
    public void setCurrentFile( final SourceFile sourceFile ) {
      _currentFile = sourceFile;
    }
}
