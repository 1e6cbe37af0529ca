package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExArg extends BasicException {

    public ExArg(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExArg(Throwable cause) {
        super(cause);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExArg(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
