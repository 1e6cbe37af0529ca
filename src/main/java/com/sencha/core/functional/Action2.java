package com.sencha.core.functional;

/**
 * Callback that takes two values and returns nothing.
 */
public interface Action2<T, U>
{
    /**
     * Arguments arrive in declared order: first a T, then a U.
     */
    public void call(T first, U second);
}
