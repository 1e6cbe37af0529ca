package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExAnt extends BasicException {

    public ExAnt(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExAnt(Throwable cause) {
        super(cause);
    }

    public ExAnt(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
