package com.solneria.paraninewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct so that one intent does not replace another. */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
