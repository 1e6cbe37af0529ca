/*
 * Base for converters that turn one source type into one target type through a cast supplied by
 * the subclass. It answers only when the requested target class is exactly the configured one.
 */
package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;

public abstract class CastingConverter<S, T> extends BasicTypeConverter<T> {

  private final Class<S> _sourceType;
  private final Class<T> _targetType;

  protected CastingConverter(Class<S> sourceType, Class<T> targetType) {
    _sourceType = sourceType;
    _targetType = targetType;
  }

  @Override
  public boolean tryConvert(Object src, Class targetType, Object[] out) {
    // Identity comparison, so a subclass or supertype of the target class is not accepted.
    if (targetType == _targetType) {
      if (src == null) {
        out[0] = getNullValue();
      } else {
        // isAssignableFrom also admits subclasses of the source type.
        if (!canCastFrom(src.getClass())) {
          return false;
        }
        try {
          // Any exception thrown by cast becomes a false result.
          out[0] = cast((S) src);
        } catch (Exception ex) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  protected abstract T cast(S src);

  protected boolean canCastFrom(Class type) {
    return _sourceType.isAssignableFrom(type);
  }

}
