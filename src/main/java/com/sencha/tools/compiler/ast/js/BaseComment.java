package com.sencha.tools.compiler.ast.js;

/**
 * Abstract base type for comment-like value literals.
 */
public abstract class BaseComment extends ValueLiteral {
}
