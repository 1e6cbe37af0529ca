package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.EmptyExpression;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Preprocessor which strips selected directives from Ext.define object literals.
 *
 */
public class DefinePreprocessor extends BaseDefineVisitor<ClassPathScopeSymbols> {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Property keys blanked out of every Ext.define object literal; kept in a set so each property
     * costs one lookup.
     */
    static private final String[] _namesToRemove = new String[] {
        "requires", "uses", "debugHooks"
    };
    static private final Set<String> _propsToRemove = new HashSet<String>(Arrays.asList(_namesToRemove));
    /**
     * One shared empty node is used as the replacement for every stripped property.
     */
    static private final EmptyExpression _empty = new EmptyExpression();

    /**
     * Removes 'requires', 'uses' and 'debugHooks' properties from Ext.define's object literal.
     * 
     * @param obj the object literal
     * @param className the string literal representing the class name.
     * @param symbols the symbols cache
     * @return true unless the define should be skipped
     */
    @Override
    protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, ClassPathScopeSymbols symbols) {
        for (ObjectProperty prop : obj.getElements()) {
            BaseNode left = prop.getLeft();

            // Only bare identifier keys are matched, so a quoted key such as 'requires' is left in
            // place.
            if (left instanceof Name) {
                String propName = ((Name) left).getIdentifier();

                if (_propsToRemove.contains(propName)) {
                    // The property stays in the tree and is only marked as optimized to nothing,
                    // so the loop never modifies the list it iterates.
                    prop.setOptimized(_empty);
                }
            }
        }

        // Never asks to skip the define; stripping never rejects a class.
        return true;
    }
}
