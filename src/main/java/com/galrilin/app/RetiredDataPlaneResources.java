/*
 * Holds four values together as one immutable record: an input stream, an InFlightGate exposed as
 * generation, a transport and a session id. It gives data-class style equals, hashCode and
 * toString, so two instances with equal parts compare equal and behave alike as set members or map
 * keys.
 */
package com.galrilin.app;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

final class RetiredDataPlaneResources {
    private final InputStream input;
    private final InFlightGate generation;
    private final Transport transport;
    private final String sessionId;

    /**
     * The input and the gate may be null; the transport and session id are required and checked
     * here.
     */
    public RetiredDataPlaneResources(InputStream inputStream, InFlightGate inFlightGate, Transport transport, String sessionId) {
        Intrinsics.checkNotNullParameter(transport, "transport");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.input = inputStream;
        this.generation = inFlightGate;
        this.transport = transport;
        this.sessionId = sessionId;
    }

    public final InFlightGate getGeneration() {
        return this.generation;
    }

    public final InputStream getInput() {
        return this.input;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final Transport getTransport() {
        return this.transport;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RetiredDataPlaneResources)) {
            return false;
        }
        RetiredDataPlaneResources retiredDataPlaneResources = (RetiredDataPlaneResources) other;
        // The stream, gate and transport are compared with their own equals, which for most
        // streams means identity.
        return Intrinsics.areEqual(this.input, retiredDataPlaneResources.input) && Intrinsics.areEqual(this.generation, retiredDataPlaneResources.generation) && Intrinsics.areEqual(this.transport, retiredDataPlaneResources.transport) && Intrinsics.areEqual(this.sessionId, retiredDataPlaneResources.sessionId);
    }

    @Override
    public int hashCode() {
        InputStream inputStream = this.input;
        // Combines the parts with multiplier 31, counting a null part as 0, which stays consistent
        // with equals.
        int hash = (inputStream == null ? 0 : inputStream.hashCode()) * 31;
        InFlightGate inFlightGate = this.generation;
        return ((((hash + (inFlightGate != null ? inFlightGate.hashCode() : 0)) * 31) + this.transport.hashCode()) * 31) + this.sessionId.hashCode();
    }

    @Override
    public String toString() {
        return "RetiredDataPlaneResources(input=" + this.input + ", generation=" + this.generation + ", transport=" + this.transport + ", sessionId=" + this.sessionId + ")";
    }
}
