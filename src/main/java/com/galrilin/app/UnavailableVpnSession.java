/*
 * Stands in as a Transport when no working session is available. It has no state beyond its reason
 * and name. send and open do no I/O and return failure results that carry the reason. Every
 * other lifecycle and stats call goes to the Transport interface's defaults.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

// Transport that fails every send and start with a fixed reason.
final class UnavailableVpnSession implements Transport {
    private final String reason;
    /**
     * getName always returns this value, whatever reason was given.
     */
    private final String name = "unavailable";

    public UnavailableVpnSession(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public void release(String sessionId) {
        Transport.super.release(sessionId);
    }

    @Override
    public void close() {
        Transport.super.close();
    }

    @Override
    public PacketTransportResult send(String sessionId, byte[] packetBuffer, int length) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(packetBuffer, "packetBuffer");
        // Reports zero delivered bytes for every packet. The caller's buffer, length and session
        // id are never read after the null checks.
        return new PacketTransportResult(Disposition.FAILED, this.reason, 0, false, 0);
    }

    @Override
    public void clearSession(String sessionId) {
        Transport.super.clearSession(sessionId);
    }

    @Override
    public GalriLinProviderKeepaliveStatus currentStats(boolean sessionActive) {
        return Transport.super.currentStats(sessionActive);
    }

    @Override
    public String getSessionId() {
        return Transport.super.getSessionId();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public PacketTransportStartupResult open(String sessionId, PacketReceiver receiver) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        // The receiver is never stored, so no inbound packets can reach it from this session.
        return PacketTransportStartupResult.Companion.failure(this.reason, false);
    }
}
