// STAND-IN for the documentation library's tag class: only the tag name its callers read.
package com.sencha.doxi.tags;

/** STAND-IN: the name of the @deprecated tag. */
public final class DeprecatedTag {
    public static final String TAG = "deprecated";
}
