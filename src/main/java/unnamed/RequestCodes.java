/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never get the
 * same code within one process run.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes of their own for PendingIntents, so that none takes over another's extras.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first next() returns 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
