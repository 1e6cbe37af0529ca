package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExThread extends BasicException {

    public ExThread(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExThread(Throwable cause) {
        super(cause);
    }

    public ExThread(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
