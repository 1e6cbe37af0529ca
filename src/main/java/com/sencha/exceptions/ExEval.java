package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExEval extends BasicException {

    public ExEval(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExEval(Throwable cause) {
        super(cause);
    }

    public ExEval(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
