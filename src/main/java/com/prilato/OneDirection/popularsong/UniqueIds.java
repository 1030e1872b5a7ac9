/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never receive
 * the same value.
 */
package com.prilato.OneDirection.popularsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from every other one handed out in this process.
 */
final class UniqueIds {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        // getAndIncrement returns the value before the increment, so codes run 1, 2, 3 and so on.
        return nextId.getAndIncrement();
    }
}
