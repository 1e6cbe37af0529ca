/*
 * Produces an output value on demand without taking any input.
 */
package com.sencha.util.functional;

public interface Func0<O>
{
    public O call();
}
