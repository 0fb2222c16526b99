/*
 * Returns 1, 2, 3 and so on from one counter shared by all callers. The atomic increment keeps
 * concurrent calls from getting the same number.
 */
package com.mivorio.dev781143.app1025427;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that PendingIntents don't replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
