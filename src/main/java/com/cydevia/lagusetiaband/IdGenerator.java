package com.cydevia.lagusetiaband;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process, for PendingIntents that must not match.
 */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
