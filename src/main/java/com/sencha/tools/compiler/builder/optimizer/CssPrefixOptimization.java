/*
 * Swaps every reference that resolves to Ext.baseCSSPrefix for a string literal holding the
 * configured prefix. When folding is on, it also merges string-literal concatenations, so
 * Ext.baseCSSPrefix + 'btn' becomes 'x-btn'. Changes are recorded as optimized replacements on the
 * nodes rather than by replacing them in the tree. One visitor is reused for all files, and the
 * pass is enabled by default.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.Infix;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.SourceFile;

import org.slf4j.Logger;

public class CssPrefixOptimization extends BaseFileOptimization {

    public CssPrefixOptimization() {
        setEnabled(true);
    }
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _baseCssPrefix = "x-";
    /**
     * Cached replacement literal; null means getCssPrefixNode builds a new one on its next call.
     */
    private StringLiteral _cssPrefixNode;
    private boolean _enableFolding = true;

    private BaseNodeVisitor<ClassPathScopeSymbols> _visitor = new BaseNodeVisitor<ClassPathScopeSymbols>() {

        @Override
        public void onInfix(Infix infix) {
            if (_enableFolding) {
                BaseNode l = infix.getLeft();
                BaseNode r = infix.getRight();

                //visit the A and B subnodes first, in case they need processing (i.e. nested folding)
                visit(l);
                visit(r);

                BaseNode opt = null;

                // Only the ADD and POS operators are folded; any other infix keeps its children's
                // replacements but gets none itself.
                if (Operators.ADD == infix.getOperator() || Operators.POS == infix.getOperator()) {

                    //TODO make this loop recursive to handle sequences of nested infix nodes ('a' + 'b' + 'c' + 'd' ...)
                    Infix leftWas = null;
                    l = l.getOptimized();
                    r = r.getOptimized();
                    // Walks down the right operands of a left-hand chain to the rightmost leaf.
                    // For (x + 'a') + 'b' the leaf is 'a', which folds with 'b' into 'ab' and
                    // becomes the inner infix's new right side, giving x + 'ab'.
                    while (l instanceof Infix) {
                        leftWas = (Infix) l;
                        l = leftWas.getRight().getOptimized();
                    }

                    Class leftClass = l.getClass();
                    Class rightClass = r.getClass();

                    // Both sides must be of exactly the same class and be string literals; a name
                    // or number on either side leaves the node unfolded.
                    if (leftClass.equals(rightClass) && l instanceof StringLiteral) {
                        StringLiteral folded = new StringLiteral();
                        StringLiteral leftLiteral = (StringLiteral) l;
                        StringLiteral rightLiteral = (StringLiteral) r;
                        // The folded literal keeps the left side's quote character.
                        folded.setQuoteCharacter(leftLiteral.getQuoteCharacter());
                        folded.setValue(leftLiteral.getValue() + rightLiteral.getValue());

                        opt = folded;
                        // The inner infix node is changed in place, and that node becomes this
                        // infix's replacement.
                        if (leftWas != null) {
                            leftWas.setRight(opt);
                            opt = leftWas;
                        }
                    }
                }

                if (opt != null) {
                    infix.setOptimized(opt);
                }
            } else {
            	// With folding off, the default traversal still reaches property gets below, so
            	// the prefix is still substituted.
            	super.onInfix(infix);
            }
        }

        @Override
        public void onPropertyGet(PropertyGet getter) {
            String name = AstUtil.resolveName(getter);
            // Matching uses the resolved dotted name, so only that exact name is replaced, and any
            // other getter is traversed normally.
            if ("Ext.baseCSSPrefix".equals(name)) {
                getter.setOptimized(getCssPrefixNode());

            } else {
                super.onPropertyGet(getter);
            }
        }

    };

    @Override
    public void optimize(CompilerContext context) {
        _logger.info("optimizing Ext.baseCssPrefix...");
        super.optimize(context);
    }
    
    @Override
    public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
        // The shared visitor is given the scope symbols and the current file again for each file.
        _visitor.setContext(context.getCurrentScope().getScopeSymbols());
        _visitor.setCurrentFile(sourceFile);
        _visitor.visit(sourceFile.getAstRoot());
    }

    public String getBaseCssPrefix() {
        return _baseCssPrefix;
    }

    public void setBaseCssPrefix(String baseCssPrefix) {
        _baseCssPrefix = baseCssPrefix;
        // Clearing the cache makes the next lookup build a literal with the new prefix; nodes that
        // were already replaced keep the old literal.
        _cssPrefixNode = null;
    }

    /**
     * Builds the literal lazily with single quotes, and hands the same instance to every replaced
     * reference until the prefix changes.
     */
    public StringLiteral getCssPrefixNode() {
        if (_cssPrefixNode == null) {
            _cssPrefixNode = new StringLiteral();
            _cssPrefixNode.setQuoteCharacter('\'');
            _cssPrefixNode.setValue(_baseCssPrefix);
        }
        return _cssPrefixNode;
    }
    
    public boolean isEnableFolding() {
        return _enableFolding;
    }
    public void setEnableFolding(boolean enableFolding) {
        _enableFolding = enableFolding;
    }

}
