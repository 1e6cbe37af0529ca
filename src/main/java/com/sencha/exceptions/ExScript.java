package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExScript extends BasicException {

    public ExScript(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExScript(Throwable cause) {
        super(cause);
    }

    public ExScript(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
