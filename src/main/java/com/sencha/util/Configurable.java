/*
 * Lets an object receive and expose a shared Configuration instance.
 */
package com.sencha.util;

public interface Configurable {
    Configuration getConfiguration();
    void setConfiguration(Configuration config);
}
