/*
 * Loggers come from slf4j, but the level, handler and formatter are set on the java.util.logging
 * root logger. initDefaultLogging is meant to run early; a HandlerClass or formatter chosen before
 * it takes effect then, and setFormatter afterwards swaps the formatter on the live handler. The
 * level checks read the root logger's level, and the warning and error tallies are shared counters
 * guarded by the class lock.
 */
package com.sencha.logging;

import com.sencha.util.ReflectionUtil;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the program's loggers (slf4j over java.util.logging, named after the calling
 * class), installs the console handler, sets the log level, and counts the warnings and
 * errors that were logged (for -strict).
 */
public class SenchaLogManager {

    /**
     * Read only when initDefaultLogging runs, so it must be changed before that call.
     */
    public static Class<? extends Handler> HandlerClass = SenchaConsoleHandler.class;

    /**
     * Remembered so that a formatter chosen before initDefaultLogging is applied when the handler
     * is made.
     */
    private static Class<? extends Formatter> _formatterClass = SenchaConsoleFormatter.class;
    /**
     * Null until initDefaultLogging runs; until then setFormatter only records the class.
     */
    private static Handler _handler;
    private static int _warningCount;
    private static int _errorCount;

    /**
     * A logger named after the class that calls this method.
     */
    public static Logger getLogger() {
        // RETAIN_CLASS_REFERENCE is required for getCallerClass, which otherwise throws
        // UnsupportedOperationException.
        String name = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .getCallerClass().getName();
        return getLogger(name);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Replaces the root logger's handlers with one HandlerClass handler that uses the
     * current formatter, at level INFO.
     */
    public static synchronized void initDefaultLogging() {
        java.util.logging.Logger root = getRoot();
        // Removing the existing handlers first keeps each record from being printed twice.
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        _handler = ReflectionUtil.newInstance(HandlerClass.getName(), HandlerClass.getClassLoader());
        // The handler passes every level, so the root logger's level alone decides what is shown.
        _handler.setLevel(Level.ALL);
        setFormatter(_formatterClass);
        root.addHandler(_handler);
        root.setLevel(Level.INFO);
    }

    public static synchronized void setFormatter(Class<? extends Formatter> cls) {
        _formatterClass = cls;
        if (_handler != null) {
            _handler.setFormatter(ReflectionUtil.<Formatter>newInstance(cls.getName(), cls.getClassLoader()));
        }
    }

    public static void setLogLevel(Level level) {
        getRoot().setLevel(level);
    }

    public static void setLogLevelTrace() {
        setLogLevel(Level.FINER);
    }

    public static void setLogLevelDebug() {
        setLogLevel(Level.FINE);
    }

    public static void setLogLevelInfo() {
        setLogLevel(Level.INFO);
    }

    public static void setLogLevelWarn() {
        setLogLevel(Level.WARNING);
    }

    /**
     * Levels compare by intValue (FINER 400, FINE 500, WARNING 900); e.g. a root at FINE (500)
     * counts as debug but not as trace.
     */
    public static boolean isLogLevelTrace() {
        return getRoot().getLevel().intValue() <= Level.FINER.intValue();
    }

    public static boolean isLogLevelDebug() {
        return getRoot().getLevel().intValue() <= Level.FINE.intValue();
    }

    /**
     * WARNING or above counts as quiet, so SEVERE is quiet too.
     */
    public static boolean isLogLevelQuiet() {
        return getRoot().getLevel().intValue() >= Level.WARNING.intValue();
    }

    /**
     * Synchronized like the getters so that increments from several threads are not lost.
     */
    public static synchronized void addWarning() {
        _warningCount++;
    }

    public static synchronized void addError() {
        _errorCount++;
    }

    public static synchronized int getWarningCount() {
        return _warningCount;
    }

    public static synchronized int getErrorCount() {
        return _errorCount;
    }

    /**
     * The root logger, whose level and handlers the other java.util.logging loggers inherit by
     * default.
     */
    private static java.util.logging.Logger getRoot() {
        return LogManager.getLogManager().getLogger("");
    }
}
