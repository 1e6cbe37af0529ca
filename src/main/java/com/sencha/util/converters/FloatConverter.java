/*
 * Converts values to Float. Boolean becomes 1.0f or 0.0f, other numeric wrappers go through
 * floatValue, and strings are parsed with Float.valueOf. register() attaches the shared cast
 * converters to the Float target. String input arrives at parse through
 * ParsingConverter.tryConvert.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class FloatConverter extends ParsingConverter<Float>{


  static public final TypeConverter booleanToFloatConverter = new CastingConverter<Boolean, Float>(Boolean.class,
          Float.class) {
    @Override
    public Float cast(Boolean src) {
      // TRUE gives 1.0f and FALSE gives 0.0f.
      return (float) (src?1:0);
    }
  };

  static public final TypeConverter byteToFloatConverter = new CastingConverter<Byte, Float>(Byte.class,
          Float.class) {
    @Override
    public Float cast(Byte src) {
      return src.floatValue();
    }
  };
  static public final TypeConverter integerToFloatConverter = new CastingConverter<Integer, Float>(Integer.class,
          Float.class) {
    @Override
    public Float cast(Integer src) {
      // Integers above 2^24 may round: 16777217 becomes 16777216.0f.
      return src.floatValue();
    }
  };
  static public final TypeConverter longToFloatConverter = new CastingConverter<Long, Float>(Long.class,
          Float.class) {
    @Override
    public Float cast(Long src) {
      // Long is rounded to the nearest float, so large values keep only about seven significant
      // digits.
      return src.floatValue();
    }
  };
  static public final TypeConverter shortToFloatConverter = new CastingConverter<Short, Float>(Short.class,
          Float.class) {
    @Override
    public Float cast(Short src) {
      return src.floatValue();
    }
  };
  static public final TypeConverter doubleToFloatConverter = new CastingConverter<Double, Float>(Double.class,
          Float.class) {
    @Override
    public Float cast(Double src) {
      // Narrowing rounds to the nearest float and overflows to infinity, so 1e40 gives
      // Float.POSITIVE_INFINITY.
      return src.floatValue();
    }
  };

  public FloatConverter() {
    super(Float.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToFloatConverter)
    	.addSourceTypeConverter(Byte.class, byteToFloatConverter)
    	.addSourceTypeConverter(Long.class, longToFloatConverter)
        .addSourceTypeConverter(Short.class, shortToFloatConverter)
        .addSourceTypeConverter(Double.class, doubleToFloatConverter)
        .addSourceTypeConverter(Integer.class, integerToFloatConverter);
  }

  @Override
  protected Object parse(String s) {
    // Accepts the same forms as Double.valueOf, rounded to float, so "1e40" parses to infinity
    // instead of failing; non-numeric text throws and makes tryConvert return false.
    return Float.valueOf(s);
  }
}
