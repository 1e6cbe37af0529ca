/*
 * Converts values to Integer. Boolean becomes 1 or 0, Byte and Short widen, Long keeps its low 32
 * bits, and Double and Float are truncated toward zero. register() attaches these shared cast
 * converters to the Integer target. Strings reach parse through ParsingConverter.tryConvert.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class IntegerConverter extends ParsingConverter<Integer> {

  
  static public final TypeConverter booleanToIntegerConverter = new CastingConverter<Boolean, Integer>(Boolean.class,
          Integer.class) {
    @Override
    protected Integer cast(Boolean src) {
      return (src) ? 1 : 0;
    }
  };
  static public final TypeConverter byteToIntegerConverter = new CastingConverter<Byte, Integer>(Byte.class,
          Integer.class) {
    @Override
    protected Integer cast(Byte src) {
      return (int) src;
    }
  };
  static public final TypeConverter longToIntegerConverter = new CastingConverter<Long, Integer>(Long.class,
          Integer.class) {
    @Override
    protected Integer cast(Long src) {
      // Narrowing keeps the low 32 bits, so 4294967297L yields 1 and 2147483648L yields
      // -2147483648.
      return (int) src.longValue();
    }
  };
  static public final TypeConverter shortToIntegerConverter = new CastingConverter<Short, Integer>(Short.class,
          Integer.class) {
    @Override
    protected Integer cast(Short src) {
      return (int) src;
    }
  };
  static public final TypeConverter doubleToIntegerConverter = new CastingConverter<Double, Integer>(Double.class,
          Integer.class) {
    @Override
    protected Integer cast(Double src) {
      // The cast truncates toward zero and saturates: 3.9 gives 3, -3.9 gives -3, 1e20 gives
      // Integer.MAX_VALUE and NaN gives 0.
      return (int) src.doubleValue();
    }
  };
  static public final TypeConverter floatToIntegerConverter = new CastingConverter<Float, Integer>(Float.class,
          Integer.class) {
    @Override
    protected Integer cast(Float src) {
      // Float follows the same rule, so 2.5f gives 2 and -1e20f gives Integer.MIN_VALUE.
      return (int) src.floatValue();
    }
  };

  public IntegerConverter() {
    super(Integer.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToIntegerConverter)
        .addSourceTypeConverter(Byte.class, byteToIntegerConverter)
        .addSourceTypeConverter(Long.class, longToIntegerConverter)
            .addSourceTypeConverter(Short.class, shortToIntegerConverter)
            .addSourceTypeConverter(Double.class, doubleToIntegerConverter)
            .addSourceTypeConverter(Float.class, floatToIntegerConverter);
  }

  @Override
  protected Object parse(String s) {
    // Only whole decimal numbers in int range with an optional sign are accepted; "3.5" or
    // "2147483648" throw, and tryConvert returns false.
    return Integer.valueOf(s);
  }
}
