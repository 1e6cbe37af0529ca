package com.sencha.logging;

import com.sencha.util.functional.Action;

import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

import org.fusesource.jansi.AnsiConsole;

/**
 * This handler is a normal (System.out) console handler using Ansi colours.
 * If a listener is added to the handler (by thread), then records will get
 * diverted to the listener instead. 
 *
 */
public class SenchaConsoleHandler extends ConsoleHandler {

  public SenchaConsoleHandler() {
    setOutputStream(AnsiConsole.out);
  }
  
  /**
   * Inheritable, so child threads created after the listener is set send their records to the same
   * listener.
   */
  private static ThreadLocal<Action<LogRecord>> _listener = new InheritableThreadLocal<Action<LogRecord>>();
  
  public static void setThreadListener(Action<LogRecord> listener) {
    _listener.set(listener);
   }

  public static void removeThreadListener() {
    _listener.remove();
  }

  
  @Override
  public void publish(LogRecord record) {
    // A listener takes over completely; the record is then not written to the console.
    Action<LogRecord> listener = _listener.get();
    if(listener == null) {
      super.publish(record);
    } else {
      listener.process(record);
    }
  }
  
}
