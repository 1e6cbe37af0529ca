package com.sencha.core.util;

/**
 * Array helpers.
 */
public class Arrays
{
    /**
     * A new array holding the items of the first array followed by those of the second.
     */
    public static <T> T[] concat(T[] first, T[] second)
    {
        // copyOf keeps the first array's runtime type, so the second's items must fit it.
        T[] result = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
