// STAND-IN for the documentation library's tag class: only the tag name its callers read.
package com.sencha.doxi.tags;

/** STAND-IN: the name of the @memberOf tag. */
public final class MemberOfTag {
    public static final String TAG = "memberOf";
}
