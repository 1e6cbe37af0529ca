/*
 * Stretch side as read from the manifest; getSide maps the four edges to Side and NONE to null, so
 * NONE acts like no stretch.
 */
package com.sencha.tools.slicer;

import com.sencha.util.Side;

public enum NullableSide
{
    TOP,
    RIGHT,
    BOTTOM,
    LEFT,
    NONE;

    public Side getSide() {
        if (this == LEFT) {
            return Side.LEFT;
        } else if (this == TOP) {
            return Side.TOP;
        } else if (this == BOTTOM) {
            return Side.BOTTOM;
        } else if (this == RIGHT) {
            return Side.RIGHT;
        }

        return null;
    }
}
