/*
 * Supplies a value of the given type each time it is called.
 */
package com.sencha.util.functional;

public interface Getter<T>
{
    public T get();
}
