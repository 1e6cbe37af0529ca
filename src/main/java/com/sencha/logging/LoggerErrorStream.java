/*
 * Sends each line from BaseLogStream to the logger at error level.
 */
package com.sencha.logging;

import org.slf4j.Logger;

public class LoggerErrorStream extends BaseLogStream {

  public LoggerErrorStream(Logger logger, Filter filter) {
    
    super(logger, filter);
  }

  @Override
  protected void doLog(String msg) {
    _logger.error(msg);
  }
  
}
