package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExBuild extends BasicException {

    /**
     * With no arguments the text is kept as it is, braces included.
     */
    public ExBuild(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExBuild(Throwable cause) {
        super(cause);
    }

    public ExBuild(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
