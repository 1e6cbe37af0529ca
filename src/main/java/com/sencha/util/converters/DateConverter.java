/*
 * Converts between strings and Date using one shared UTC formatter with the pattern
 * yyyy-MM-dd'T'HH:mm:ss'Z', where Z is a literal letter. As a RegisterableSource it registers in
 * both directions. register(Target) adds the String-to-Date cast converter under the Date target.
 * register(Source) adds the Date-to-String one under the Date source. Parse failures become
 * ExParse.
 */
package com.sencha.util.converters;

import com.sencha.exceptions.ExParse;
import com.sencha.util.DelegatingTypeConverter;
import com.sencha.util.TypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateConverter extends ParsingConverter<Date> implements DelegatingTypeConverter.RegisterableSource {

  static public final TypeConverter dateToStringConverter = new CastingConverter<String, Date>(String.class,
          Date.class) {
    @Override
    public Date cast(String src) {
      return parseDate(src);
    }
  };
  static public final TypeConverter stringToDateConverter = new CastingConverter<Date, String>(Date.class,
          String.class) {
    @Override
    public String cast(Date src) {
      String str;
      // SimpleDateFormat keeps internal state while formatting and parsing, so every use locks the
      // shared instance.
      synchronized (_format) {
        str =  _format.format(src);
      }
      return str;
    }
  };
  /**
   * The converters above read _format only inside cast, which runs after class initialization has
   * set it.
   */
  static private final SimpleDateFormat _format = createFormatter();
  static private Date parseDate(String s) {
    try {
      Date date;
      synchronized (_format) {
        // DateFormat.parse reads from the start of the string and need not consume all of it, so
        // text after the pattern can be ignored.
        date =  _format.parse(s);
      }
      return date;
    } catch (ParseException ex) {
      // The thrown exception is what raise() returns; when thrown from parse,
      // ParsingConverter.tryConvert catches it and returns false.
      throw new ExParse("Invalid date format: {0}", s).raise();
    }
  }



  static private SimpleDateFormat createFormatter() {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt;
  }

  public DateConverter() {
    super(Date.class);

  }

  @Override
  protected Object parse(String s) {
    return parseDate(s);
  }

  @Override
  public void register(DelegatingTypeConverter.Source source) {
    source.addTargetTypeConverter(String.class, stringToDateConverter);
  }

  @Override
  public void register(DelegatingTypeConverter.Target target) {
    target.addSourceTypeConverter(String.class, dateToStringConverter);
  }

}
