package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExTransfer extends BasicException {

    public ExTransfer(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExTransfer(Throwable cause) {
        super(cause);
    }

    public ExTransfer(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
