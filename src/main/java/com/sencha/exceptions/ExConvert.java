package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExConvert extends BasicException {

    public ExConvert(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The message is the cause's message, or its toString when it has none.
     */
    public ExConvert(Throwable cause) {
        super(cause);
    }

    public ExConvert(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
