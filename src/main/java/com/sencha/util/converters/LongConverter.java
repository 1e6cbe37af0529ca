/*
 * Converts values to Long. Boolean becomes 1 or 0, Byte, Short and Integer widen exactly, and
 * Double and Float are truncated toward zero. register() attaches these shared cast converters to
 * the Long target. String input reaches parse through ParsingConverter.tryConvert, which handles
 * null first.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class LongConverter extends ParsingConverter<Long> {

  static public final TypeConverter booleanToLongConverter = new CastingConverter<Boolean, Long>(Boolean.class,
          Long.class) {
    @Override
    protected Long cast(Boolean src) {
      // TRUE gives 1L and FALSE gives 0L.
      return (src) ? (long) 1 : (long) 0;
    }
  };
  static public final TypeConverter byteToLongConverter = new CastingConverter<Byte, Long>(Byte.class,
          Long.class) {
    @Override
    protected Long cast(Byte src) {
      // Byte, Short and Integer widen to long exactly and keep their sign, so Byte -5 gives -5L.
      return (long) src;
    }
  };
  static public final TypeConverter integerToLongConverter = new CastingConverter<Integer, Long>(Integer.class,
          Long.class) {
    @Override
    protected Long cast(Integer src) {
      return (long) src;
    }
  };
  static public final TypeConverter shortToLongConverter = new CastingConverter<Short, Long>(Short.class,
          Long.class) {
    @Override
    protected Long cast(Short src) {
      return (long) src;
    }
  };
  static public final TypeConverter doubleToLongConverter = new CastingConverter<Double, Long>(Double.class,
          Long.class) {
    @Override
    protected Long cast(Double src) {
      // Truncates toward zero and saturates at the long range, so 2.7 gives 2, -1e30 gives
      // Long.MIN_VALUE and NaN gives 0.
      return (long) src.doubleValue();
    }
  };
  static public final TypeConverter floatToLongConverter = new CastingConverter<Float, Long>(Float.class,
          Long.class) {
    @Override
    protected Long cast(Float src) {
      // Float uses the same rule, so 1.5e19f, which is above the long range, gives Long.MAX_VALUE.
      return (long) src.floatValue();
    }
  };

  public LongConverter() {
    super(Long.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToLongConverter)
            .addSourceTypeConverter(Byte.class, byteToLongConverter)
            .addSourceTypeConverter(Integer.class, integerToLongConverter)
            .addSourceTypeConverter(Short.class, shortToLongConverter)
            .addSourceTypeConverter(Double.class, doubleToLongConverter)
        .addSourceTypeConverter(Float.class, floatToLongConverter);
  }

  @Override
  protected Object parse(String s) {
    // Accepts only whole decimal numbers in long range with an optional sign, so "1.0" throws and
    // tryConvert returns false.
    return Long.valueOf(s);
  }
}
