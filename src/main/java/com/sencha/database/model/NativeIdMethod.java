/*
 * Two ways a native id can be produced: identity columns or sequences.
 */
package com.sencha.database.model;

public enum NativeIdMethod {
    IDENTITY,
    SEQUENCE
}
