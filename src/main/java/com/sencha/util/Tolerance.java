/*
 * Two-valued marker telling whether something is optional or required.
 */
package com.sencha.util;

public enum Tolerance {
    OPTIONAL, REQUIRED;
}
