package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExFile extends BasicException {

    public ExFile(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExFile(Throwable cause) {
        super(cause);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExFile(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
