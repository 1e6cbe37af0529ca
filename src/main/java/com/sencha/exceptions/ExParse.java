package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExParse extends BasicException {

    public ExParse(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExParse(Throwable cause) {
        super(cause);
    }

    public ExParse(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
