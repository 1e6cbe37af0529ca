/*
 * Predicate that answers true or false for a single value.
 */
package com.sencha.util.functional;

public interface Filter<T>
{
    public boolean test(T data);
}
