/*
 * Renders each record as epoch milliseconds, logger name and the raw unformatted message, one line
 * per record.
 */
package com.sencha.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DebugFormatter extends Formatter {

  @Override
  public String format(LogRecord lr) {
    return String.format("%s : %s => %s\n", 
        lr.getMillis(), 
        lr.getLoggerName(), 
        lr.getMessage());
  }
  
  
}
