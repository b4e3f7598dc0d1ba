/*
 * Counts work in progress under one lock so a shutdown can refuse new work and then wait for
 * running work to finish. Each successful tryAcquire must be matched by exactly one release; close
 * makes later tryAcquire calls fail, and awaitIdle blocks until the count reaches zero or a
 * deadline passes.
 */
package com.galrilin.app;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class InFlightGate {
    private final long generation;
    private final String sessionId;
    private final PacketSink sink;
    private final Object lock = new Object();
    private int activeCount;
    private boolean accepting = true;

    public InFlightGate(long generation, String sessionId, PacketSink sink) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(sink, "sink");
        this.generation = generation;
        this.sessionId = sessionId;
        this.sink = sink;
    }

    public final boolean awaitIdle(long timeoutMillis) {
        // The deadline is fixed once, so a wakeup that finds work still active waits only for the
        // time left: with 100 ms, a wakeup after 40 ms waits about 60 more.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (this.lock) {
            while (this.activeCount > 0) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) {
                    return false;
                }
                long timeoutMillisForWait = kotlin.ranges.RangesKt.coerceAtLeast(TimeUnit.NANOSECONDS.toMillis(remainingNanos), 1L);
                try {
                    this.lock.wait(timeoutMillisForWait);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag for the caller and reports not idle.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final PacketSink getSink() {
        return this.sink;
    }

    public final void release() {
        synchronized (this.lock) {
            int count = this.activeCount;
            // A release without a matching acquire throws instead of driving the count negative.
            if (!(count > 0)) {
                throw new IllegalStateException("Check failed.");
            }
            int remaining = count - 1;
            this.activeCount = remaining;
            if (remaining == 0) {
                this.lock.notifyAll();
            }
        }
    }

    public final void close() {
        synchronized (this.lock) {
            this.accepting = false;
        }
    }

    public final boolean tryAcquire() {
        synchronized (this.lock) {
            if (!this.accepting) {
                return false;
            }
            this.activeCount++;
            return true;
        }
    }
}
