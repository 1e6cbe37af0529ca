/*
 * One dependency record read from resolver JSON: a path and a class name.
 */
package com.sencha.tools.compiler.resolver;

public class DynamicDependency {

    public String path;
    public String className;
}
