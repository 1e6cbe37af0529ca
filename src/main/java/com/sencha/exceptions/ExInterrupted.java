package com.sencha.exceptions;

/**
 * Raised by the program; see {@link BasicException} for how messages are formatted.
 */
public class ExInterrupted extends BasicException {

    public ExInterrupted(String fmt, Object... args) {
        super(fmt, args);
    }

    /**
     * wrap builds this from an InterruptedException after setting the thread's interrupt flag
     * again.
     */
    public ExInterrupted(Throwable cause) {
        super(cause);
    }

    public ExInterrupted(Throwable cause, String fmt, Object... args) {
        super(cause, fmt, args);
    }
}
