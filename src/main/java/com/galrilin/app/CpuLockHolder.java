/*
 * Keeps at most one lock per session. It stores the acquire time together with whatever the
 * acquire callback returns, and gives that result back when the lock is released.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

public final class CpuLockHolder {
    private final Function0 acquire;
    /**
     * Null when no lock is held. The first value is the timestamp and the second is the acquire
     * callback's result.
     */
    private kotlin.Pair lock;

    public CpuLockHolder(Function0 acquire) {
        Intrinsics.checkNotNullParameter(acquire, "acquire");
        this.acquire = acquire;
    }

    public final void acquireLock(long timestamp) {
        // A second acquire without a release in between throws instead of replacing the held lock.
        if (this.lock != null) {
            throw new IllegalStateException("Android VPN CPU lock already belongs to a session");
        }
        this.lock = new kotlin.Pair(timestamp, this.acquire.invoke());
    }

    public final Function0 releaseLock() {
        kotlin.Pair current = this.lock;
        // The stored acquire result is cast to Function0 and returned, so the acquire callback must
        // produce one. The method returns null when nothing was held. Either way the slot is
        // cleared, so acquireLock can be called again.
        Function0 release = current != null ? (Function0) current.getSecond() : null;
        this.lock = null;
        return release;
    }

    public final Long getLockAcquiredAt() {
        kotlin.Pair current = this.lock;
        if (current != null) {
            return (Long) current.getFirst();
        }
        return null;
    }
}
