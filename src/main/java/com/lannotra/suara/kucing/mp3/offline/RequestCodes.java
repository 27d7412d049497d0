package com.lannotra.suara.kucing.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so pending intents built one after another do not replace
 * each other.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
