/*
 * Contract for converting a value to a requested class, with tryConvert variants that return a
 * boolean.
 */
package com.sencha.util;

public interface TypeConverter {
    
    public <T> T convert(Object value, Class<T> javaClass);
    
    public <T> boolean tryConvert(Object value, T[] result);
    
    public boolean tryConvert(Object value, Class clazz, Object[] result);
}
