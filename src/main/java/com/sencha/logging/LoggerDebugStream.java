/*
 * Sends each line from BaseLogStream to the logger at debug level.
 */
package com.sencha.logging;

import org.slf4j.Logger;

public class LoggerDebugStream extends BaseLogStream {

  public LoggerDebugStream(Logger logger, Filter filter) {
    
    super(logger, filter);
  }

  @Override
  protected void doLog(String msg) {
    _logger.debug(msg);
  }
  
}
