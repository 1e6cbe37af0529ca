/*
 * Maps a pair of input values to one output value.
 */
package com.sencha.util.functional;

public interface Func2<I1, I2, O>
{
    public O map(I1 i1, I2 i2);
}
