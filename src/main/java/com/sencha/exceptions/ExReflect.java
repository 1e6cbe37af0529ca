package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExReflect extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExReflect(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExReflect(Throwable cause) {
        super(cause);
    }

    public ExReflect(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
