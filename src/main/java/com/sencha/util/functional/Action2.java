/*
 * Callback that consumes two values together and returns nothing.
 */
package com.sencha.util.functional;

public interface Action2<T, U>
{
    public void process(T t, U u);
}
