package com.sencha.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation associates a config key with a method builder to perform a strict `setter` operation without
 * relying on naming conventions.
 * <per>
 * For example, the following annotates the setApplicationConfigPath with the name of the configuration key to
 * store the config value
 * <code>
 *   @ConfigKey("app.config.dir")
 *     public void setApplicationConfigPath(String appConfigPath) {
 *         _applicationConfigPath = appConfigPath;
 *     }
 * </code>
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ConfigKey {
    // The key string must match a configuration key exactly; the annotated method receives that
    // key's value as its single argument.
    String value();
}
