package com.sencha.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is placed on methods or method parameters to override the actual
 * name that should be presented to the outer world.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Alias
{
	// The name exposed in place of the Java method or parameter name.
	String value ();
}
