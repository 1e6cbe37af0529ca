/*
 * Sends each line from BaseLogStream to the logger at info level.
 */
package com.sencha.logging;

import org.slf4j.Logger;

public class LoggerInfoStream extends BaseLogStream {

  public LoggerInfoStream(Logger logger, Filter filter) {
    
    super(logger, filter);
  }

  @Override
  protected void doLog(String msg) {
    _logger.info(msg);
  }
  
}
