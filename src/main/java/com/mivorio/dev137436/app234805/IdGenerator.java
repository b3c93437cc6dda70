package com.mivorio.dev137436.app234805;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new while the process lives. */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
