/*
 * Serializes content once, at wrap time, into UTF-8 JSON bytes and exposes them through a
 * BinaryWrapper whose size is the exact byte count. Set the pretty flag before calling wrap;
 * wrappers already built keep their bytes.
 */
package com.sencha.util.http;

import com.sencha.util.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts object data to JSON text as UTF-8.
 */
public class JsonOutputFormatter implements OutputFormatter {

  @Override
  public String getMimeType() {
    return "application/json";
  }

  public boolean isPretty() {
    return _pretty;
  }

  public void setPretty(boolean pretty) {
    _pretty = pretty;
  }

  @Override
  public Wrapper wrap(Object content) {
    final byte[] json = JsonUtil.toJsonUtf8(content, _pretty);

    return new BinaryWrapper() {

      @Override
      public int getSize() {
        return json.length;
      }

      @Override
      public void writeTo(OutputStream output) throws IOException {
        output.write(json);
      }
    };
  }

  /**
   * False by default, which asks JsonUtil for compact output.
   */
  private boolean _pretty;
}
