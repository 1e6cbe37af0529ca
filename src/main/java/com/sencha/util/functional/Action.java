/*
 * Callback that consumes one value and returns nothing, run for side effects.
 */
package com.sencha.util.functional;

public interface Action<T>
{
    public void process(T data);
}
