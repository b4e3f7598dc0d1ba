/*
 * Stands in as a Transport when no working session is available. It has no state beyond its reason
 * and status text. send and open do no I/O and return failure results that carry the reason. Every
 * other lifecycle and stats call goes to the Transport.TransportDefaults helpers.
 */
package com.galrilin.app;

// Transport that fails every send and start with a fixed reason.
final class UnavailableVpnSession implements Transport {
    private final String reason;
    /**
     * getName always returns this value, whatever reason was given.
     */
    private final String status = "unavailable";

    public UnavailableVpnSession(String reason) {
        y4.l.f(reason, "reason");
        this.reason = reason;
    }

    @Override
    public void close(String str) {
        Transport.TransportDefaults.defaultRelease(this, str);
    }

    @Override
    public void dispose() {
        Transport.TransportDefaults.defaultClose(this);
    }

    @Override
    public PacketTransportResult send(String sessionId, byte[] packetBuffer, int length) {
        y4.l.f(sessionId, "sessionId");
        y4.l.f(packetBuffer, "packetBuffer");
        // Reports zero delivered bytes for every packet. The caller's buffer, length and session
        // id are never read after the null checks.
        return new PacketTransportResult(DeliveryStatus.FAILED, this.reason, 0, false, 0, 28, null);
    }

    @Override
    public void recycle(String str) {
        Transport.TransportDefaults.defaultClearSession(this, str);
    }

    @Override
    public ProviderKeepaliveStatus snapshot(boolean flag) {
        return Transport.TransportDefaults.defaultStats(this, flag);
    }

    @Override
    public String getSessionId() {
        return Transport.TransportDefaults.defaultSessionId(this);
    }

    @Override
    public String getName() {
        return this.status;
    }

    @Override
    public PacketTransportStartupResult open(String sessionId, PacketReceiver receiver) {
        y4.l.f(sessionId, "sessionId");
        y4.l.f(receiver, "receiver");
        // The receiver is never stored, so no inbound packets can reach it from this session.
        return PacketTransportStartupResult.Companion.failedWithDefaults(PacketTransportStartupResult.COMPANION, this.reason, false, 2, null);
    }
}
