// STAND-IN for the documentation library's tag class: only the tag name its callers read.
package com.sencha.doxi.tags;

/** STAND-IN: the name of the @uses tag. */
public final class UsesTag {
    public static final String TAG = "uses";
}
