/*
 * A ClassMember subtype with no behavior of its own, used for class properties.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.tools.compiler.ast.js.BaseNode;

public class ClassProperty extends ClassMember {

    public ClassProperty(ClassDefinition def, String name, BaseNode node) {
        super(def, name, node);
    }
}
