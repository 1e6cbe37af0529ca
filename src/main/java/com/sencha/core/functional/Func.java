package com.sencha.core.functional;

/**
 * Maps one parameter to a result; the result type comes first.
 */
public interface Func<R, P>
{
    /**
     * Computes the result of type R from a parameter of type P.
     */
    public R call(P param);
}
