/*
 * Static entry point to one process-wide DelegatingTypeConverter, built when the class loads.
 * Every convert and tryConvert call delegates to that shared instance, so converters registered on
 * it through getInstance affect all callers.
 */
package com.sencha.util;

import com.sencha.util.converters.BooleanConverter;
import com.sencha.util.converters.ByteConverter;
import com.sencha.util.converters.DateConverter;
import com.sencha.util.converters.DoubleConverter;
import com.sencha.util.converters.FileConverter;
import com.sencha.util.converters.FloatConverter;
import com.sencha.util.converters.IntegerConverter;
import com.sencha.util.converters.LongConverter;
import com.sencha.util.converters.ShortConverter;

public final class Converter {
	

	public static DelegatingTypeConverter getInstance() {
		return _instance;
	}
	
	
	public static <T> T convert(Object src, Class<T> targetType) {
		return _instance.convert(src, targetType);
	}
	
	
	public static boolean tryConvert(Object src, Class targetType, Object[] out) {
		return _instance.tryConvert(src, targetType, out);
	}
	
	
	public static <T> boolean tryConvert(Object src, T[] out) {
		return _instance.tryConvert(src, out);
	}
	
	
	/**
	 * Each converter registers its own source and target mappings. Registering a mapping a second
	 * time replaces the earlier converter. The String default converter comes from the
	 * DelegatingTypeConverter constructor, not from this list.
	 */
	private static DelegatingTypeConverter init() {
		
		DelegatingTypeConverter converter = new DelegatingTypeConverter();

		converter
			.add(new BooleanConverter())
			.add(new ByteConverter())
			.add(new DateConverter())
			.add(new IntegerConverter())
			.add(new LongConverter())
			.add(new ShortConverter())
			.add(new DoubleConverter())
			.add(new FloatConverter())
			.add(new FileConverter());
		
		return converter;
	}
	
	
	/**
	 * No instances; everything is static.
	 */
	private Converter() {}
	
	
	private static final DelegatingTypeConverter _instance = init();
}
