/*
 * Backs request codes with one static counter, so codes differ across the whole process.
 */
package com.evretec.robot.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
final class RequestCodes {
    /**
     * One counter shared by all callers; incrementAndGet gives concurrent callers distinct values.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1001, the next 1002.
        return last.incrementAndGet();
    }
}
