/*
 * Holds four values together as one immutable record: a worker thread, a session id, a transport
 * and a list of inbound generations. It gives data-class style equals, hashCode and toString over
 * all four parts.
 */
package com.galrilin.app;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

final class StoppingDataPlaneState {
    private final Thread worker;
    private final String sessionId;
    private final Transport transport;
    private final List inboundGenerations;

    /**
     * The worker may be null. The list is stored as given, not copied, so later changes by the
     * caller show through getInboundGenerations and change equals and hashCode.
     */
    public StoppingDataPlaneState(Thread worker, String sessionId, Transport transport, List inboundGenerations) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(transport, "transport");
        Intrinsics.checkNotNullParameter(inboundGenerations, "inboundGenerations");
        this.worker = worker;
        this.sessionId = sessionId;
        this.transport = transport;
        this.inboundGenerations = inboundGenerations;
    }

    public final List getInboundGenerations() {
        return this.inboundGenerations;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final Transport getTransport() {
        return this.transport;
    }

    public final Thread getWorker() {
        return this.worker;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoppingDataPlaneState)) {
            return false;
        }
        StoppingDataPlaneState stoppingDataPlaneState = (StoppingDataPlaneState) other;
        return Intrinsics.areEqual(this.worker, stoppingDataPlaneState.worker) && Intrinsics.areEqual(this.sessionId, stoppingDataPlaneState.sessionId) && Intrinsics.areEqual(this.transport, stoppingDataPlaneState.transport) && Intrinsics.areEqual(this.inboundGenerations, stoppingDataPlaneState.inboundGenerations);
    }

    @Override
    public int hashCode() {
        Thread thread = this.worker;
        // Combines the parts with multiplier 31, counting a null worker as 0, which matches
        // equals.
        return ((((((thread == null ? 0 : thread.hashCode()) * 31) + this.sessionId.hashCode()) * 31) + this.transport.hashCode()) * 31) + this.inboundGenerations.hashCode();
    }

    @Override
    public String toString() {
        return "StoppingDataPlaneState(worker=" + this.worker + ", sessionId=" + this.sessionId + ", transport=" + this.transport + ", inboundGenerations=" + this.inboundGenerations + ")";
    }
}
