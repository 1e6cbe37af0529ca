package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExDuplicate extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExDuplicate(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExDuplicate(Throwable cause) {
        super(cause);
    }

    public ExDuplicate(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
