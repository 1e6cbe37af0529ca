package com.sencha.util;

import com.sencha.exceptions.ExInterrupted;

/**
 * A simple provider of a block/unblock/wait mechanism. Most useful for achieving a common synchronized
 * signal for data readiness amongst several threads.
 */
public class ConcurrentReady {

    /**
     * Adds one blockage to this object. Threads calling #waitFor will wait until every blockage has been
     * removed again by #unblock.
     */
    public synchronized void block() {
        // Calls nest: two block calls need two unblock calls before waiters continue. There is no
        // upper bound check, so the count relies on callers not wrapping an int.
        _val++;
    }

    /**
     * Unblocks one blockage of this object. This method and #block are NOT an exact pairing action. If the
     * blockage count is greater than zero it will be decremented. If block was called but never unblocked the
     * blockage count will remain greater than zero. If there are waiting threads they will continue.
     */
    public synchronized void unblock() {
        // Extra unblock calls are ignored rather than driving the count negative, so an unmatched
        // unblock cannot pre-release a later block.
        if (_val > 0) _val--;
        // Notifies every waiter on each unblock, even while the count is still positive; waitFor
        // rechecks the count in its loop.
        notifyAll();
    }

    /**
     * Waits until the block count is zero. Note this data object is considered INACTIVE and thus ready when
     * the blockage count is zero. This provides a way to control the data object when it always expects more
     * data to be available. By default data objects are assumed available and must be marked unavailable
     * manually by invoking the block method.
     */
    public synchronized void waitFor() {
        // A loop rather than an if, because wait may return spuriously or after an unblock that
        // left the count above zero.
        while (_val > 0) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // Interruption ends the wait with an unchecked ExInterrupted instead of returning,
                // so callers never proceed as if ready.
                throw new ExInterrupted(ex);
            }
        }
    }


    private volatile int _val = 0;

}
