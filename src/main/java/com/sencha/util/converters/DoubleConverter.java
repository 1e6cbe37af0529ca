/*
 * Converts values to Double. Boolean becomes 1.0 or 0.0, the other numeric wrappers widen through
 * doubleValue, and strings are parsed with Double.valueOf. register() attaches the shared cast
 * converters to the Double target. String input reaches parse through ParsingConverter.tryConvert.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class DoubleConverter extends ParsingConverter<Double> {


  static public final TypeConverter booleanToDoubleConverter = new CastingConverter<Boolean, Double>(Boolean.class,
          Double.class) {
    @Override
    public Double cast(Boolean src) {
      // TRUE gives 1.0 and FALSE gives 0.0.
      return (double) (src?1:0);
    }
  };
  
  static public final TypeConverter byteToDoubleConverter = new CastingConverter<Byte, Double>(Byte.class,
          Double.class) {
    @Override
    public Double cast(Byte src) {
      return src.doubleValue();
    }
  };
  static public final TypeConverter integerToDoubleConverter = new CastingConverter<Integer, Double>(Integer.class,
          Double.class) {
    @Override
    public Double cast(Integer src) {
      return src.doubleValue();
    }
  };
  static public final TypeConverter longToDoubleConverter = new CastingConverter<Long, Double>(Long.class,
          Double.class) {
    @Override
    public Double cast(Long src) {
      // Longs beyond 2^53 may round: 9007199254740993 becomes 9007199254740992.0.
      return src.doubleValue();
    }
  };
  static public final TypeConverter shortToDoubleConverter = new CastingConverter<Short, Double>(Short.class,
          Double.class) {
    @Override
    public Double cast(Short src) {
      return src.doubleValue();
    }
  };
  static public final TypeConverter floatToDoubleConverter = new CastingConverter<Float, Double>(Float.class,
          Double.class) {
    @Override
    public Double cast(Float src) {
      // Widening keeps the float's exact binary value, so 0.1f becomes 0.10000000149011612.
      return src.doubleValue();
    }
  };


  public DoubleConverter() {
    super(Double.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToDoubleConverter)
    	.addSourceTypeConverter(Byte.class, byteToDoubleConverter)
    	.addSourceTypeConverter(Long.class, longToDoubleConverter)
        .addSourceTypeConverter(Short.class, shortToDoubleConverter)
        .addSourceTypeConverter(Integer.class, integerToDoubleConverter)
        .addSourceTypeConverter(Float.class, floatToDoubleConverter);
  }

  @Override
  protected Object parse(String s) {
    // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
    // "Infinity"; other text throws NumberFormatException, which tryConvert turns into false.
    return Double.valueOf(s);
  }

}
