package com.sencha.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be applied to a Command (sub)class to instruct the docs generator to include methods in
 * super classes.  This annotation will have to be applied to each subclass.
 * <per>
 * For example, the following will inherit all of the @Syntax annotated methods from the parent class BasePluginCommands
 * <code>
 * @InheritDocs
 * public class FrameworkCommands extends BasePluginCommands {
 * ...
 * }
 * </code>
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface InheritDocs {
	// Defaults to true, so the bare annotation is enough; it is not inherited, so each subclass
	// needs its own.
	boolean value() default true;
}
