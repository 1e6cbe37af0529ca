package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;
import com.sencha.tools.compiler.sources.types.ClassMethod;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

/**
 * optimizes away chains of inheritance where possible; instead save direct prototype object
 * references.  some caveats:
 *
 * 1) this must be run prior to the DefineRewriter, since it relies on the node
 * structure of the top-level class objects (which are also (re)used to materialize
 * the class body in the final output).
 *
 */
public class InheritanceOptimization extends BaseOptimization {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public InheritanceOptimization() {
        setEnabled(false);
    }
    
    @Override
    public void optimize(CompilerContext context) {
        _logger.info("optimizing class prototype references...");

        for (ClassDefinition cd : context.getCurrentScope().getAllClasses().values()) {
            BaseNode opt = optimizeBody(cd);
            // The class config object keeps its original node; the rebuilt literal becomes its
            // optimized form.
            cd.getConfigObj().setOptimized(opt);
        }
    }

    private ObjectLiteral optimizeBody(ClassDefinition cd) {
        _logger.info("Optimizing prototypes for {}", cd.getClassName());

        ObjectLiteral orig = cd.getConfigObj();
        ObjectLiteral newObj = new ObjectLiteral();
        // Starts from the class's own properties; the elements are shared, not copied.
        for (ObjectProperty prop : orig.getElements()) {
            newObj.addElement(prop);
        }

        //iterate though the class's members, replacing shallow-copied
        //methods with direct prototype references
        for (ClassMember cm : cd.getMembers().values()) {
            // Only methods inherited from another class get a reference; the class's own members
            // are left as they are.
            if (cm instanceof ClassMethod && cm.getClassDefinition() != cd) {

                //TODO update name and type if cm is an overridden method
                ClassDefinition targetCd = cm.getClassDefinition();
                // A method contributed by an override is referenced on the class it overrides,
                // since the override has no prototype of its own.
                if (targetCd.isOverride()) {
                    targetCd = targetCd.getOverrideTarget();
                }

                //update the method name with a reference
                String propRef = StringUtil.join(
                        new String[]{targetCd.getClassName(), "prototype", cm.getName()}, ".");
                Name refName = new Name();
                refName.setValue(propRef);
                newObj.addElement(AstUtil.createProperty(cm.getName(), refName));
            }
        }

        return newObj;
    }
}
