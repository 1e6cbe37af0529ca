package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExTemplate extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExTemplate(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExTemplate(Throwable cause) {
        super(cause);
    }

    public ExTemplate(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
