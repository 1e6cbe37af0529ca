/*
 * Rewrites property names found in the ES3 reserved word list into string literals, recording
 * replacement nodes on the optimized tree instead of editing it in place. One anonymous visitor,
 * shared by every file, handles dotted reads and object literal keys; optimizeFile points it at
 * the current file and runs it, optimize resets the shared counter around the base class walk and
 * logs the total, and optimizeTree runs the same visitor on a subtree and returns the counter's
 * difference.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.ComputedName;
import com.sencha.tools.compiler.ast.js.ElementGet;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.OptimizedNodeVisitor;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compressors.es6.NameGenerator;

import org.slf4j.Logger;

/**
 * Property name optimizations for compressor compatibility: property names that are reserved
 * words in ES3 are rewritten so that older parsers and compressors accept them, e.g.
 * {@code a.default} becomes {@code a["default"]} and {@code {class: 1}} becomes
 * {@code {"class": 1}}. Disabled by default.
 */
public class NameOptimization extends BaseFileOptimization {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private int _count;

    private OptimizedNodeVisitor<ClassPathScopeSymbols> _visitor = new OptimizedNodeVisitor<ClassPathScopeSymbols>() {

        @Override
        public void onPropertyGet(PropertyGet node) {
            super.onPropertyGet(node);
            // The right side is read through getOptimized, so a name already replaced by an
            // earlier pass is judged in its current form; ComputedName instances are excluded.
            BaseNode right = node.getRight().getOptimized();
            if (right instanceof Name && !(right instanceof ComputedName)
                    && isReserved(((Name) right).getValue())) {
                // The dotted node stays in the tree; setOptimized records the element access as
                // its replacement, and the new node takes the same parent so later passes find it
                // in place.
                ElementGet get = new ElementGet();
                get.setTarget(node.getLeft());
                get.setElement(createString(((Name) right).getValue()));
                get.setParent(node.getParent());
                node.setOptimized(get);
                _count++;
            }
        }

        @Override
        public void onObjectProperty(ObjectProperty node) {
            super.onObjectProperty(node);
            // Only plain key: value properties are rewritten; get, set and method shorthand keep
            // their bare name. The replacement is set on the key, not on the property node, and a
            // null key is skipped.
            BaseNode left = node.getLeft();
            BaseNode name = left == null ? null : left.getOptimized();
            if (node.getOperator() == Operators.COLON && name instanceof Name
                    && !(name instanceof ComputedName) && isReserved(((Name) name).getValue())) {
                left.setOptimized(createString(((Name) name).getValue()));
                _count++;
            }
        }
    };

    private static boolean isReserved(String name) {
        return NameGenerator.ES3_RESERVED.contains(name);
    }

    private static StringLiteral createString(String value) {
        StringLiteral str = new StringLiteral();
        // Double quotes are set explicitly, so the rewritten name always prints as a double-quoted
        // string.
        str.setQuoteCharacter('"');
        str.setValue(value);
        return str;
    }

    @Override
    public void optimize(CompilerContext context) {
        _logger.info("optimizing reserved word property names...");
        // The counter is shared by all files in one run, so it is reset here before the base walk
        // and read after it for the log.
        _count = 0;
        super.optimize(context);
        _logger.debug("rewrote {} reserved word property names", _count);
    }

    @Override
    public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
        _visitor.setCurrentFile(sourceFile);
        visitFile(_visitor, sourceFile, context);
    }

    /**
     * Rewrites the reserved-word property names below root; returns how many were rewritten.
     */
    int optimizeTree(BaseNode root) {
        int was = _count;
        _visitor.visit(root);
        return _count - was;
    }
}
