/*
 * Immutable value holding one authorization grant: a session id, client and server nonces, a key
 * phase, and two elapsed-time marks in nanoseconds. Only the deadline has a getter, while equals,
 * hashCode and toString cover all six fields. Two grants are therefore equal only when every
 * value, both timestamps included, matches.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

public final class AuthorizationResult {
    private final String sessionId;
    private final long clientNonce;
    private final long serverNonce;
    private final int keyPhase;
    private final long deadlineElapsedNanos;
    private final long grantedAtElapsedNanos;

    public AuthorizationResult(String sessionId, long clientNonce, long serverNonce, int keyPhase, long deadlineElapsedNanos, long grantedAtElapsedNanos) {
        // sessionId is checked non-null here, which lets hashCode call sessionId.hashCode()
        // without a null guard.
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.sessionId = sessionId;
        this.clientNonce = clientNonce;
        this.serverNonce = serverNonce;
        this.keyPhase = keyPhase;
        this.deadlineElapsedNanos = deadlineElapsedNanos;
        this.grantedAtElapsedNanos = grantedAtElapsedNanos;
    }

    public final long getDeadlineElapsedNanos() {
        return deadlineElapsedNanos;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AuthorizationResult)) return false;
        AuthorizationResult o = (AuthorizationResult) other;
        if (!Intrinsics.areEqual(sessionId, o.sessionId)) return false;
        if (clientNonce != o.clientNonce) return false;
        if (serverNonce != o.serverNonce) return false;
        if (keyPhase != o.keyPhase) return false;
        if (deadlineElapsedNanos != o.deadlineElapsedNanos) return false;
        return grantedAtElapsedNanos == o.grantedAtElapsedNanos;
    }

    @Override
    public int hashCode() {
        // Folds the six fields with the usual multiply-by-31 scheme, in the same order equals
        // compares them, so equal grants always hash alike.
        int result = sessionId.hashCode();
        result = 31 * result + Long.hashCode(clientNonce);
        result = 31 * result + Long.hashCode(serverNonce);
        result = 31 * result + Integer.hashCode(keyPhase);
        result = 31 * result + Long.hashCode(deadlineElapsedNanos);
        result = 31 * result + Long.hashCode(grantedAtElapsedNanos);
        return result;
    }

    @Override
    public String toString() {
        // The printed label is RapidoAuthorizationGrant, not the class name, so log searches must
        // use that label.
        return "RapidoAuthorizationGrant(sessionId=" + sessionId + ", clientNonce=" + clientNonce + ", serverNonce=" + serverNonce + ", keyPhase=" + keyPhase + ", deadlineElapsedNanos=" + deadlineElapsedNanos + ", grantedAtElapsedNanos=" + grantedAtElapsedNanos + ")";
    }
}
