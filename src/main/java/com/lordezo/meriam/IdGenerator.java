package com.lordezo.meriam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that a new PendingIntent never matches and replaces an
 * earlier one.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A code that no earlier call in this process returned.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
