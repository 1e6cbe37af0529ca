/*
 * Converts values to Byte. Other numeric wrappers are narrowed with Java's byte conversions,
 * Boolean maps to 1 or 0, and strings are parsed with the words true and false handled first.
 * register() attaches the shared cast converters to the Byte target. String input arrives at parse
 * through ParsingConverter.tryConvert.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class ByteConverter extends ParsingConverter<Byte> {


  static public final TypeConverter booleanToByteConverter = new CastingConverter<Boolean, Byte>(Boolean.class,
          Byte.class) {
    @Override
    public Byte cast(Boolean src) {
      // TRUE becomes 1 and FALSE becomes 0.
      return (byte) (src ? 1 : 0);
    }
  };
  static public final TypeConverter integerToByteConverter = new CastingConverter<Integer, Byte>(Integer.class,
          Byte.class) {
    @Override
    public Byte cast(Integer src) {
      // byteValue keeps only the low eight bits, so Integer 300 yields 44 and 255 yields -1.
      return src.byteValue();
    }
  };
  static public final TypeConverter longToByteConverter = new CastingConverter<Long, Byte>(Long.class, Byte.class) {
    @Override
    public Byte cast(Long src) {
      return src.byteValue();
    }
  };
  static public final TypeConverter shortToByteConverter = new CastingConverter<Short, Byte>(Short.class, Byte.class) {
    @Override
    public Byte cast(Short src) {
      return src.byteValue();
    }
  };
  static public final TypeConverter doubleToByteConverter = new CastingConverter<Double, Byte>(Double.class,
          Byte.class) {
    @Override
    public Byte cast(Double src) {
      // Double.byteValue narrows through int first, so 3.9 gives 3, and 1e10 saturates to
      // Integer.MAX_VALUE, whose low byte is -1.
      return src.byteValue();
    }
  };
  static public final TypeConverter floatToByteConverter = new CastingConverter<Float, Byte>(Float.class, Byte.class) {
    @Override
    public Byte cast(Float src) {
      return src.byteValue();
    }
  };

  public ByteConverter() {
    super(Byte.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToByteConverter)
            .addSourceTypeConverter(Integer.class, integerToByteConverter)
            .addSourceTypeConverter(Long.class, longToByteConverter)
            .addSourceTypeConverter(Short.class, shortToByteConverter)
            .addSourceTypeConverter(Double.class, doubleToByteConverter)
            .addSourceTypeConverter(Float.class, floatToByteConverter);
  }

  @Override
  protected Object parse(String s) {
    // Both words are compared in lower case, so "FALSE" and "False" give 0 and "TRUE" gives 1.
    if (s == null || "false".equals(s.toLowerCase())) {
      return (byte) 0;
    } else if ("true".equals(s.toLowerCase())) {
      return (byte) 1;
    }
    // Byte.valueOf throws NumberFormatException for text outside -128..127 or with a fraction,
    // such as "200" or "1.5"; ParsingConverter.tryConvert catches it and reports failure.
    return Byte.valueOf(s);
  }

}
