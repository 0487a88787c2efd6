package com.syteza.htmlarchive;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique request codes, so that no two PendingIntents of the screens replace each other. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
