// STAND-IN for the documentation library's tag class: only the tag name its callers read.
package com.sencha.doxi.tags;

/** STAND-IN: the name of the @property tag. */
public final class PropertyTag {
    public static final String TAG = "property";
}
