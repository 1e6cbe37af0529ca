/*
 * Converts values to String, URL, URI or enum types, each built from the source's toString form.
 * For String targets, doubles and floats lose a trailing ".0". The other targets return false when
 * construction or lookup fails.
 */
package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;
import com.sencha.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class StringConverter extends BasicTypeConverter<String>{

  @Override
  public boolean tryConvert(Object src, Class targetType, Object[] out) {
    if (targetType==String.class) {
      if (src==null) {
        out[0] = getNullValue();
      } else {
        Class srcType = src.getClass();
        String srcString;
        out[0] = srcString = src.toString();
        // Exact class check. Only a result ending in ".0" is trimmed, so 3.0 gives "3" while
        // 1.0E10 and 2.5 stay unchanged.
        if (srcType==Double.class || srcType==Float.class) {
          if (srcString.endsWith(".0")) {
            out[0] = srcString.substring(0,srcString.length()-2);
          }
        }
      }
      return true;
    }
    // A null source is not converted to URL or URI; it falls through to the final false.
    if (src!=null && targetType==URL.class) {
      try {
        out[0] = new URL(src.toString());
      } catch (MalformedURLException ex) {
        return false;
      }
      return true;
    }
    if (src!=null && targetType==URI.class) {
      try {
        out[0] = new URI(src.toString());
      } catch (URISyntaxException ex) {
        return false;
      }
      return true;
    }
    // Enum lookup runs for any source type. A null source passes the null value, and success means
    // StringUtil.parseEnum returned a non-null result.
    if (targetType.isEnum()) {
      String val = (src==null) ? getNullValue() : src.toString()  ;
      out[0] = StringUtil.parseEnum(val, targetType);
      return out[0]!=null;
    }
    return false;
  }

}
