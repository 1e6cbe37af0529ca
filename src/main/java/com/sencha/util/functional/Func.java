/*
 * Maps one input value to an output value of another type.
 */
package com.sencha.util.functional;

public interface Func<I, O>
{
    public O map(I input);
}
