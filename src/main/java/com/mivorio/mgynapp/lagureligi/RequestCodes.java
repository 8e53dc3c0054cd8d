/*
 * Hands out increasing request codes from one process-wide counter.
 */
package com.mivorio.mgynapp.lagureligi;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Returns a request code that no earlier call returned in this process.
     */
    static int next() {
        // Atomic, so concurrent callers get distinct codes; the first call returns 1001.
        return lastCode.incrementAndGet();
    }
}
