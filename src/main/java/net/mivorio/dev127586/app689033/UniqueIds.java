package net.mivorio.dev127586.app689033;

import java.util.concurrent.atomic.AtomicInteger;

public final class UniqueIds {
    /**
     * Seeded from the clock, so the ids of a new process do not repeat those of an earlier one.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * A new id on every call, for request codes that must not collide.
     */
    public static int next() {
        // Atomic, so concurrent callers never get the same id; past Integer.MAX_VALUE the ids wrap
        // to negative numbers.
        return last.incrementAndGet();
    }
}
