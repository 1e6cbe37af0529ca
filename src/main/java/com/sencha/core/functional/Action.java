package com.sencha.core.functional;

/**
 * Callback that takes one value and returns nothing.
 */
public interface Action<T>
{
    /**
     * Acts on the value; side effects are its only output.
     */
    public void call(T data);
}
