package com.sencha.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The base of every exception the program raises. All are unchecked. Messages take
 * their arguments through "{0}"-style or "{}" placeholders; the text is otherwise kept as
 * written, apostrophes included.
 */
public class BasicException extends RuntimeException {

    public BasicException(String fmt, Object... args) {
        super(format(fmt, args));
    }

    public BasicException(Throwable cause) {
        super(messageOf(cause), cause);
    }

    public BasicException(Throwable cause, String fmt, Object... args) {
        super(format(fmt, args), cause);
    }

    /**
     * Throws this exception. The return type lets callers write "throw x.raise()".
     */
    public BasicException raise() {
        throw this;
    }

    /**
     * Rethrows a RuntimeException as it is; wraps a checked one (an interruption as
     * ExInterrupted).
     */
    public static RuntimeException raise(Throwable ex) {
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw wrap(ex);
    }


    /**
     * Returns the exception itself when it is already a BasicException, else one that
     * carries it as the cause.
     */
    public static BasicException wrap(Throwable ex) {
        if (ex instanceof BasicException) {
            return (BasicException) ex;
        }
        if (ex instanceof InterruptedException) {
            // Catching InterruptedException cleared the thread's interrupt flag; setting it again
            // lets code further up still see the interruption.
            Thread.currentThread().interrupt();
            return new ExInterrupted(ex);
        }
        return new BasicException(ex);
    }

    /**
     * The full stack trace text of an exception.
     */
    public static String stringify(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Substitutes "{N}" with the N-th argument and each "{}" with the next one in turn.
     */
    private static String format(String fmt, Object... args) {
        // With no arguments the text comes back untouched, placeholders included.
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            // A brace with no later closing brace is copied as it is.
            int end = c == '{' ? fmt.indexOf('}', i) : -1;
            if (end > i) {
                String idx = fmt.substring(i + 1, end);
                // Numbered placeholders do not move the "{}" counter, e.g. "{0} of {}" with ("a",
                // "b") gives "a of a". A "{}" past the last argument stays in the text.
                if (idx.isEmpty() && next < args.length) {
                    sb.append(args[next++]);
                    i = end;
                    continue;
                }
                // An out-of-range or non-numeric index is copied as written, braces and all.
                if (idx.matches("\\d+") && Integer.parseInt(idx) < args.length) {
                    sb.append(args[Integer.parseInt(idx)]);
                    i = end;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String messageOf(Throwable cause) {
        if (cause == null) {
            return null;
        }
        // When the cause has no message, its toString, which names the class, is used.
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }
}
