/*
 * Adapts an OutputStream so that written text becomes log lines: byte-array writes are logged at
 * once, while single bytes collect in a buffer until a newline or flush. Each chunk is escaped,
 * split on StringUtil.NewLine, passed through the filter, and handed to the subclass's doLog.
 */
package com.sencha.logging;

import com.sencha.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

public abstract class BaseLogStream extends OutputStream {

  public static class DefaultFilter implements Filter {
    public String transform(String message) {
      // Strips any line-break characters left inside one line, such as a trailing carriage return.
      return message.replace("\r\n", "")
                    .replace("\n", "")
                    .replace("\r", "");
    }
  }
  
  public BaseLogStream(Logger logger, Filter filter) {
    _logger = logger;
    _filter = ((filter == null) ? _defaultFilter : filter);
  }

  private void logMessage(String msg) {
    for(String line : msg.split(StringUtil.NewLine)) {
      
      line = _filter.transform(line);
      // A filter that returns null drops the line.
      if(line !=  null) doLog(line);
    }
    
  }
  
  @Override
  public void write(byte[] b) {
    logMessage(StringUtil.escapeForLogging(new String(b)));
  }
  
  @Override
  public void write(byte[] b, int off, int len) {
    logMessage(StringUtil.escapeForLogging(new String(b, off, len)));
  }
  
  @Override
  public void write(int b) throws IOException {
    if(b == '\n') {
      flush();
    } else {
      _lineBuffer.write(b);
    }
    
  }
  
  @Override
  public void flush() {
    // An empty buffer logs nothing, so consecutive newlines produce no blank lines.
    if(_lineBuffer.size() > 0) {
      logMessage(StringUtil.escapeForLogging(_lineBuffer.toString()));
      _lineBuffer.reset();
    }
  }
  
  protected abstract void doLog(String msg);
  
  private static final Filter _defaultFilter = new DefaultFilter();
  
  private final Filter _filter;
  
  private final ByteArrayOutputStream _lineBuffer = new ByteArrayOutputStream();
  
  protected Logger _logger;
  
  public static interface Filter {
    public String transform(String message);
  }
  
}
