package com.sencha.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BeanStop is set on a bean type to dictate an end for inspection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface BeanStop
{
	// When true, the annotated type is itself inspected before inspection stops.
	boolean inclusive () default false;
}
