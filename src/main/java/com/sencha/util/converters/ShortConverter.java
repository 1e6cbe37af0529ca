/*
 * Converts values to Short. Boolean becomes 1 or 0, Byte widens, Integer and Long keep their low
 * 16 bits, and Double and Float narrow through int. register() attaches these shared cast
 * converters to the Short target. Strings reach parse through ParsingConverter.tryConvert, which
 * handles null and turns parse exceptions into false.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

public class ShortConverter extends ParsingConverter<Short> {


  static public final TypeConverter booleanToShortConverter = new CastingConverter<Boolean, Short>(Boolean.class,
          Short.class) {
    @Override
    protected Short cast(Boolean src) {
      return (short) (src ? 1 : 0);
    }
  };
  static public final TypeConverter byteToShortConverter = new CastingConverter<Byte, Short>(Byte.class,
          Short.class) {
    @Override
    protected Short cast(Byte src) {
      // Byte widens with its sign, so -1 stays -1.
      return (short) src.byteValue();
    }
  };
  static public final TypeConverter integerToShortConverter = new CastingConverter<Integer, Short>(Integer.class,
          Short.class) {
    @Override
    protected Short cast(Integer src) {
      // shortValue keeps the low 16 bits: 70000 gives 4464 and 32768 gives -32768.
      return src.shortValue();
    }
  };
  static public final TypeConverter longToShortConverter = new CastingConverter<Long, Short>(Long.class,
          Short.class) {
    @Override
    protected Short cast(Long src) {
      return src.shortValue();
    }
  };
  static public final TypeConverter doubleToShortConverter = new CastingConverter<Double, Short>(Double.class,
          Short.class) {
    @Override
    protected Short cast(Double src) {
      // Double.shortValue narrows through int first, so 3.9 gives 3, and 1e10 saturates to
      // Integer.MAX_VALUE, whose low 16 bits give -1.
      return src.shortValue();
    }
  };
  static public final TypeConverter floatToShortConverter = new CastingConverter<Float, Short>(Float.class,
          Short.class) {
    @Override
    protected Short cast(Float src) {
      return src.shortValue();
    }
  };

  public ShortConverter() {
    super(Short.class);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(Boolean.class, booleanToShortConverter)
            .addSourceTypeConverter(Byte.class, byteToShortConverter)
            .addSourceTypeConverter(Long.class, longToShortConverter)
          .addSourceTypeConverter(Integer.class, integerToShortConverter)
            .addSourceTypeConverter(Double.class, doubleToShortConverter)
            .addSourceTypeConverter(Float.class, floatToShortConverter);
  }

  @Override
  protected Object parse(String s) {
    // Short.valueOf rejects text outside -32768..32767 or with a fraction, and tryConvert then
    // returns false.
    return Short.valueOf(s);
  }
}
