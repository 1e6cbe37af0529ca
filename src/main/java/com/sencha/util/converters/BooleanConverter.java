/*
 * Converts values to Boolean. Strings are matched case-insensitively, as a whole, against true, 1,
 * yes or on. Numeric wrappers map zero to FALSE and anything else to TRUE. register() attaches the
 * shared numeric converters to the Boolean target. String input reaches parse through
 * ParsingConverter.tryConvert, which handles null before parse is called.
 */
package com.sencha.util.converters;

import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.RegexUtil;
import com.sencha.util.TypeConverter;

import java.util.regex.Pattern;

public class BooleanConverter extends ParsingConverter<Boolean> {


  static public final TypeConverter integerToBooleanConverter = new CastingConverter<Integer, Boolean>(Integer.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Integer src) {
      // Comparison is numeric after unboxing, so Integer 0 gives FALSE and both 5 and -1 give
      // TRUE.
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };
  static public final TypeConverter byteToBooleanConverter = new CastingConverter<Byte, Boolean>(Byte.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Byte src) {
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };
  static public final TypeConverter longToBooleanConverter = new CastingConverter<Long, Boolean>(Long.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Long src) {
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };
  static public final TypeConverter shortToBooleanConverter = new CastingConverter<Short, Boolean>(Short.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Short src) {
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };
  static public final TypeConverter doubleToBooleanConverter = new CastingConverter<Double, Boolean>(Double.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Double src) {
      // Only an exact zero, including -0.0, yields FALSE; NaN compares unequal to zero and yields
      // TRUE, as does 0.0001.
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };
  static public final TypeConverter floatToBooleanConverter = new CastingConverter<Float, Boolean>(Float.class,
          Boolean.class) {
    @Override
    protected Boolean cast(Float src) {
      return (src != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
  };

  /**
   * Built once when the class loads; CASE_INSENSITIVE lets "Yes" and "ON" match.
   */
  static private final Pattern _trueRegex = RegexUtil.getInstance().get("true|1|yes|on", Pattern.CASE_INSENSITIVE);

  public BooleanConverter() {
    super(Boolean.class);
  }

  @Override
  protected Object parse(String s) {
    // matches() needs the whole string to fit one alternative, so "yes" is true but " yes" or
    // "yes!" is false; any other string, including "false" and "2", gives false rather than
    // failing.
    return _trueRegex.matcher(s).matches();
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    // Each chained call works on the Target returned by the previous one, adding one entry per
    // numeric wrapper type.
    target.addSourceTypeConverter(Byte.class, byteToBooleanConverter)
            .addSourceTypeConverter(Integer.class, integerToBooleanConverter)
            .addSourceTypeConverter(Long.class, longToBooleanConverter)
            .addSourceTypeConverter(Short.class, shortToBooleanConverter)
            .addSourceTypeConverter(Double.class, doubleToBooleanConverter)
            .addSourceTypeConverter(Float.class, floatToBooleanConverter);
  }

}
