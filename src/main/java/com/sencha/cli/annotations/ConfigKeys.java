package com.sencha.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation associatives a list of keys with a method builder for the benefit of the Command CLI infrastructure
 * to perform a strict `setter` operation on arguments spread across multiple Configuration keys without relying on naming
 * conventions.  This method builder must take the number and order of Strings as the annotation starts.  This order will
 * also need to match the order of the keys in the array.
 * <per>
 * For example, the following annotates the setForceRegenerate method with the both configuration keys that its arguments require
 * <code>
 *  @ConfigKeys({ "build.force", "build.regen"})
 *  public void setForceRegerate(String regen, String force)
 *    {
 *      ...
 *    }
 * </code>
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ConfigKeys {
    // Keys map to the method's parameters by position, so reordering either the array or the
    // parameters silently swaps the values passed in.
    String[] value();
}
