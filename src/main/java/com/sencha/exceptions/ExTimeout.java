package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExTimeout extends BasicException {

    /**
     * Fixed message "Timed out" with no cause; the other constructors take details.
     */
    public ExTimeout() {
        super("Timed out");
    }

    public ExTimeout(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExTimeout(Throwable cause) {
        super(cause);
    }

    public ExTimeout(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
