/*
 * Runtime-retained annotation for methods or types carrying one required string value, readable
 * through reflection.
 */
package com.sencha.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface DocGroupDescription {
	String value();
}
