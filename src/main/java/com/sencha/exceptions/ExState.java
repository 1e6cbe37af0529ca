package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExState extends BasicException {

    public ExState(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExState(Throwable cause) {
        super(cause);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExState(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
