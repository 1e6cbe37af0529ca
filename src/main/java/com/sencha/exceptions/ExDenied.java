package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExDenied extends BasicException {

    public ExDenied(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExDenied(Throwable cause) {
        super(cause);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExDenied(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
