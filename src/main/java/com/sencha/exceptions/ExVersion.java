package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExVersion extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExVersion(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExVersion(Throwable cause) {
        super(cause);
    }

    public ExVersion(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
