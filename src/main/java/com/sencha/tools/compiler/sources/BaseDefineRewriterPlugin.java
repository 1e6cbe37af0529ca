/*
 * Gives define-rewriter plugins a shared test for whether an Ext.define config object is an
 * override.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;

public abstract class BaseDefineRewriterPlugin implements DefineRewriterPlugin {
    /**
     * config must be an ObjectLiteral or the cast fails. Keys that are not Name nodes are skipped,
     * and the first key named override ends the scan with true.
     */
    protected boolean configContainsOverrides(BaseNode config) {
        boolean ret = false;
        ObjectLiteral cfgObj = ((ObjectLiteral)config);

        for (ObjectProperty prop : cfgObj.getElements()) {
            BaseNode left = prop.getLeft();
            if (!(left instanceof Name))
                continue;

            String propName = ((Name)left).getValue();
            if ("override".equals(propName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
