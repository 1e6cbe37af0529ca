package com.sencha.util;

import com.sencha.exceptions.ExConvert;

/** Implements basic data conversion functions. */
public abstract class BasicTypeConverter<T> implements TypeConverter {
	
	/**
	 * Returns the converted value held in out[0], or raises ExConvert when tryConvert reports
	 * failure. A null source gets its own message, since getClass() would fail on null.
	 */
	public <T> T convert(Object src, Class<T> targetType) {
		Object[] out = new Object[1];
		if (!tryConvert(src, targetType, out)) {
			if (src == null)
				new ExConvert("Cannot convert 'null' to {0}", targetType.getName()).raise();
			new ExConvert("Cannot convert {0} to {1} (value={2})", src.getClass().getName(), targetType.getName(), src.toString()).raise();
		}
		return (T)out[0];
	}
	
	/**
	 * The target type is taken from the array's component type, so a String[] asks for conversion
	 * to String.
	 */
	public <T> boolean tryConvert(Object src, T[] out) { return tryConvert(src, out.getClass().getComponentType(), out); }

	/** Gets value to return from convert functions when passing in a valid source with null elements. */
	public T getNullValue() { return _nullValue; }
	
	
	/** Sets value to return from convert functions when passing in a valid source with null elements. */
	public void setNullValue(T value) { _nullValue = value; }


	// constructor
	protected BasicTypeConverter() { }
	
	
	// data
	private T _nullValue = null;
	
}
