package com.ralneria.takteriong.insurance.xxmix;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids (request codes) that differ for every call in the process. */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
