package com.sencha.util;

/**
 * Represents one side of a rectangle.
 */
public enum Side {
	/**
	 * Top side.
	 */
	TOP,
	/**
	 * Right side.
	 */
	RIGHT,
	/**
	 * Bottom side.
	 */
	BOTTOM,
	/**
	 * Left side.
	 */
	LEFT;
	
	/**
	 * Determines whether this orientation is vertical.
	 * @return {@code true} if this is vertical; {@code false} if not.
	 */
	public boolean isVertical () {
		// Per this code, TOP and BOTTOM count as vertical; this is used as the inverse of
		// isHorizontal.
		return this == TOP || this == BOTTOM;
	}
	
	/**
	 * Determines whether this orientation is horizontal.
	 * @return {@code true} if this is horizontal; {@code false} if not.
	 */
	public boolean isHorizontal () {
		return !isVertical();
	}
}
