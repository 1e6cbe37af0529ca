package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExProcess extends BasicException {

    public ExProcess(String fmt, Object... args) {
        super(fmt, args);
    }

    public ExProcess(Throwable cause) {
        super(cause);
    }

    /**
     * The formatted text is the message; the cause keeps its own stack trace.
     */
    public ExProcess(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
