/*
 * Converts values between types using converters registered per target type and keyed by class
 * name. Each Target holds converters keyed by exact source class name, plus an optional default. A
 * Source is only a view over the Target of its type, so registering through either side writes
 * into the same registry. tryConvert tries, in order: direct assignment, element-wise array
 * conversion, the target's converters, the source type's default converter, and finally a global
 * default.
 */
package com.sencha.util;

import com.sencha.util.converters.StringConverter;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class DelegatingTypeConverter
		extends BasicTypeConverter<Object> {


	/**
	 * Converters implement this to add their mappings in one call through add.
	 */
	public static interface Registerable {
		void register(DelegatingTypeConverter converter);
	}


	public static interface RegisterableSource {
		void register(Source source);
	}


	public static interface RegisterableTarget {
		void register(Target target);
	}


	/**
	 * Holds the converters that produce values of one type.
	 */
	public static class Target {

		/**
		 * The key is the exact class name, so a subclass of the registered source type does not
		 * match.
		 */
		public Target addSourceTypeConverter( Class type, TypeConverter converter ) {
			_converters.put( type.getName(), converter );
			return this;
		}


        public TypeConverter getDefaultConverter() {
            return _defaultConverter;
        }

        public Target setDefaultConverter(TypeConverter defaultConverter) {
            this._defaultConverter = defaultConverter;
            return this;
        }
		
		private Target(Class type) {
			_type = type;
		}
		
		
		private TypeConverter _defaultConverter;
		private final Class _type;
		private Map<String,TypeConverter> _converters = new HashMap<String, TypeConverter>();
	}
	
	
	public class Source {

		public Source addTargetTypeConverter( Class type, TypeConverter converter ) {
			// Stores the converter on the target type's Target, keyed by this source type.
			getByTargetType( type ).addSourceTypeConverter( _target._type, converter );
			return this;
		}


        public TypeConverter getDefaultConverter() {
            return _target.getDefaultConverter();
        }

        /**
         * Sets the default converter of the underlying Target, so the same default serves
         * conversions both to and from this type.
         */
        public Source setDefaultConverter(TypeConverter defaultConverter) {
            _target.setDefaultConverter( defaultConverter );
            return this;
        }
		
		private Source(Target target) {
			_target = target;
		}
		
		
		private final Target _target;
	}
	

	public DelegatingTypeConverter() {
		// Every instance starts with a default converter for String targets.
		getByTargetType( String.class ).setDefaultConverter( new StringConverter() );
	}
	
	
	public DelegatingTypeConverter add( Registerable registerable ) {
		registerable.register( this );
		return this;
	}


    public TypeConverter getDefaultConverter() {
        return _defaultConverter;
    }

    public DelegatingTypeConverter setDefaultConverter(TypeConverter defaultConverter) {
        this._defaultConverter = defaultConverter;
		return this;
    }

	public final Source getBySourceType( Class sourceType ) {
		// There's not much to do here since we can already get a target for a type
		// that may be used as source for another target, the same object then
		// serves as a source as well.
		return new Source( getByTargetType( sourceType ) );
	}
	
	
	/**
	 * Primitive types map to their wrapper types, so int and Integer share one Target. Targets are
	 * created on first request.
	 */
	public final Target getByTargetType( Class targetType ) {
		Class wrapperType = _wrapperTypes.get( targetType.getName() );
		if ( wrapperType != null ) {
			targetType = wrapperType;
		}

        Target target = findByTargetType( targetType );
		if ( target == null ) {
			_targetsByTypeName.put( targetType.getName(), target = new Target(targetType) );
		}
		return target;
	}
	
	

	@Override
	public boolean tryConvert(Object src, Class targetType, Object[] out) {
		
		// Handle wrappers for primitive types
		Class wrapperType = _wrapperTypes.get( targetType.getName() );
		if (wrapperType != null) {
			targetType = wrapperType;
		}
		
		Class srcType = src == null ? null : src.getClass();
		
		TypeConverter converter;
		Target target;
		
		// If the src is assignable just return quickly, Java does the assignment
		if (srcType != null && targetType.isAssignableFrom(srcType)) {
			out[0] = src;
			return true;
		}
		
		// Each element is converted recursively into a new array of the target component type. If
		// any element fails, false is returned and out is left untouched.
		if (srcType != null && srcType.isArray() && targetType.isArray()) {
			int length = Array.getLength(src);
			Class elType = targetType.getComponentType();
			Object array = Array.newInstance( elType, length );
			Object[] convertedEl = new Object[1];
			for (int i = 0; i < length; i++) {
				Object el = Array.get(src, i);
				if ( !tryConvert( el, elType, convertedEl ) ) {
					return false;
				}
				Array.set(array, i, convertedEl[0]);				
			}
			out[0] = array;
			return true;
		}		
		
		// See if there's a target converter for the srcType
		if ((target = findByTargetType(targetType)) != null) {

            // Try target's converter for srcType
            if (src != null && (converter = target._converters.get(srcType.getName())) != null) {
                // A registered exact-source converter gets the final say: its result is returned
                // even when it fails.
                return converter.tryConvert(src, targetType, out);
            }

            // Try target's default converter
            if (target._defaultConverter != null) {
                // The default converter is called even for a null source, so it decides how null
                // converts. Example: the String default handles any source without its own String
                // converter.
                if(target._defaultConverter.tryConvert(src, targetType, out)) {
                    return true;
                }
            }
        }

        // If no target converter accepted a null source, null counts as a successful conversion.
        if (src == null) {
            out[0] = null;
            return true;
        }

        boolean result;

        // See if the srcType is a target
        if ( (target = findByTargetType( srcType )) != null
                && target._defaultConverter != null ) {
            result = target._defaultConverter.tryConvert(src, targetType, out);
        } else {
            result = false;
        }

        // If we still haven't succeeded, try our default converter
        if (!result
                && (_defaultConverter != null)
                && _defaultConverter.tryConvert(src, targetType, out)) {
            return true;
        }
        return result;
    }
	
	
	private Target findByTargetType( Class targetType ) {
		return _targetsByTypeName.get( targetType.getName() );
	}
	



	/**
	 * Keyed by class name rather than Class, so lookups compare by name.
	 */
	private Map<String,Target> _targetsByTypeName = new HashMap<String, Target>();
    private TypeConverter _defaultConverter;

    /**
     * Maps the seven numeric and boolean primitive type names to their wrapper classes.
     */
    private static final Map<String,Class> _wrapperTypes = new HashMap<String, Class>() {{
		put( boolean.class.getName(), Boolean.class );
		put( byte.class.getName(), Byte.class );
		put( short.class.getName(), Short.class );
		put( int.class.getName(), Integer.class );
		put( long.class.getName(), Long.class );
		put( float.class.getName(), Float.class );
		put( double.class.getName(), Double.class );
	}};


}
