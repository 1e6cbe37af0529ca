package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExNotFound extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExNotFound(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExNotFound(Throwable cause) {
        super(cause);
    }

    public ExNotFound(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
