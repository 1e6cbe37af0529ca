/*
 * Logs an exception at error level with a one-line summary, appending the stringified exception
 * when debug or trace is enabled; the exception object is also passed to the logger.
 */
package com.sencha.logging;

import com.sencha.exceptions.BasicException;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public class LogUtil {
  public static void error(Logger logger, Exception exception) {
    StringBuilder sb = new StringBuilder();
    sb.append(getMessage(exception));
    if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
      sb.append("\n").append(BasicException.stringify(exception));
    }
    logger.error(sb.toString(), exception);
  }

  public static void error(Logger logger, String message, Exception exception) {
    StringBuilder sb = new StringBuilder();
    // With no message and an IOException whose own message is empty, both parts fall back to the
    // class name, giving "java.io.IOException: java.io.IOException".
    sb.append(!StringUtil.isNullOrEmpty(message) ? message : exception.getClass().getName()).append(": ").append(getMessage(exception));
    if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
      sb.append("\n").append(BasicException.stringify(exception));
    }
    logger.error(sb.toString(), exception);
  }

  private static String getMessage(Exception exception) {
    String message = exception.getMessage();
    return !StringUtil.isNullOrEmpty(message) ? message : exception.getClass().getName();
}
}
