/*
 * Tracks a deadline measured with System.nanoTime. The factories convert a duration to nanoseconds
 * and fix the expiry at creation. getRemaining counts down and goes negative after expiry, and
 * waitFor blocks on a monitor for at most the time left, reporting SUCCESS or TIMEOUT.
 */
package com.sencha.util;

import com.sencha.exceptions.ExInterrupted;
import com.sencha.exceptions.ExTimeout;

public class Timeout {
    public static enum Result {
        SUCCESS {
            public void raise() {
            }
        },
        /**
         * Only TIMEOUT's raise throws, as ExTimeout; SUCCESS's raise does nothing.
         */
        TIMEOUT {
            public void raise() {
                throw new ExTimeout();
            }
        };
        public abstract void raise();
        public boolean
        expired() {
            return this == TIMEOUT;
        }
        public boolean
        success() {
            return this == SUCCESS;
        }
    }
    public static Timeout
    milliseconds(long d) {
        return nanoseconds(d * 1000 * 1000);
    }
    public static Timeout
    microseconds(long d) {
        return nanoseconds(d * 1000);
    }
    public static Timeout
    nanoseconds(long d) {
        return new Timeout(d);
    }
    public static Timeout
    seconds(long d) {
        return nanoseconds(d * 1000 * 1000 * 1000);
    }

    public void
    expire() {
        // Sets the deadline to now, so remaining time is zero or less at once.
        _expirationTime = getTime();
    }
    public boolean
    isExpired() {
        long r = getRemaining();
        return r <= 0;
    }
    public long
    getRemaining() {
        return _expirationTime - getTime();
    }
    public Result
    waitFor(Object o) {
        long r = getRemaining();
        try {
            if(r > 0) {
                o.wait(r / 1000000, (int)(r % 1000000));
                r = getRemaining();
            }
        } catch(InterruptedException e) {
            throw new ExInterrupted(e);
        }
        return r > 0 ? Result.SUCCESS : Result.TIMEOUT;
    }

    private long _expirationTime;
    private
    Timeout(long duration) {
        _expirationTime = getTime() + duration;
    }
    private static long
    getTime() {
        return System.nanoTime();
    }
}
