/*
 * Single-method contract mapping a value to one of the same type.
 */
package com.sencha.util;

public interface Transform<T> {

    T transform(T t);
}
