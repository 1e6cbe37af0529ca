/*
 * Base for converters that build one target type by parsing the string form of any source value.
 * It also registers itself in a DelegatingTypeConverter. register(converter) installs this object
 * as the default converter for its type. It then lets the subclass add source-specific converters
 * and, for a RegisterableSource, converters from its type.
 */
package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;
import com.sencha.util.DelegatingTypeConverter;

public abstract class ParsingConverter<T>
        extends BasicTypeConverter<T>
        implements DelegatingTypeConverter.Registerable, DelegatingTypeConverter.RegisterableTarget {

  private final Class<T> _type;

  /**
   * By default no source converters are added; subclasses override this to add their own.
   */
  @Override
  public void register(DelegatingTypeConverter.Target target) {
    //empty implementation
  }

  protected ParsingConverter(Class<T> type) {
    _type = type;
  }

  @Override
  public void register(DelegatingTypeConverter converter) {
    // The Target returned by setDefaultConverter is passed on, so register(Target) adds to the
    // same entry this object was installed in.
    register(converter.getByTargetType(_type).setDefaultConverter(this));
    if (this instanceof DelegatingTypeConverter.RegisterableSource) {
      DelegatingTypeConverter.RegisterableSource reg = (DelegatingTypeConverter.RegisterableSource) this;
      reg.register(converter.getBySourceType(_type));
    }
  }

  @Override
  public boolean tryConvert(Object src, Class targetType, Object[] out) {
    if (targetType == _type) {
      if (src == null) {
        out[0] = getNullValue();
      } else {
        // Every non-null source goes through toString, so Integer 5 is parsed as "5".
        String s = src.toString();
        try {
          out[0] = parse(s);
        } catch (Exception ex) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  protected abstract Object parse(String s);
}
