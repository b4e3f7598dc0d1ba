/*
 * Keeps at most one lock per session. It stores the acquire time together with whatever the
 * acquire callback returns, and gives that result back when the lock is released.
 */
package com.galrilin.app;

import x4.a_2;

public final class CpuLockHolder {
    private final a_2 acquire;
    /**
     * Null when no lock is held. The first value is the timestamp and the second is the acquire
     * callback's result.
     */
    private j4.k_2 lock;

    public CpuLockHolder(a_2 acquire) {
        y4.l.f(acquire, "acquire");
        this.acquire = acquire;
    }

    public final void acquireLock(long timestamp) {
        // A second acquire without a release in between throws instead of replacing the held lock.
        if (this.lock != null) {
            throw new IllegalStateException("Android VPN CPU lock already belongs to a session");
        }
        this.lock = new j4.k_2(timestamp, this.acquire.b());
    }

    public final a_2 releaseLock() {
        j4.k_2 current = this.lock;
        // The stored acquire result is cast to a_2 and returned, so the acquire callback must
        // produce one. The method returns null when nothing was held. Either way the slot is
        // cleared, so acquireLock can be called again.
        a_2 release = current != null ? (a_2) current.d() : null;
        this.lock = null;
        return release;
    }

    public final Long getLockAcquiredAt() {
        j4.k_2 current = this.lock;
        if (current != null) {
            return (Long) current.c();
        }
        return null;
    }
}
