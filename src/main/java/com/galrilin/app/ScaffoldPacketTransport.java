/*
 * A transport named "scaffold_drop" that never sends anything: every send call returns a
 * DROPPED outcome with the reason "android_packet_transport_not_ready".
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

public final class ScaffoldPacketTransport extends BaseUdpTransport {
    private final String name = "scaffold_drop";

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public PacketTransportResult send(String sessionId, byte[] packetBuffer, int length) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(packetBuffer, "packetBuffer");
        return new PacketTransportResult(Disposition.DROPPED, "android_packet_transport_not_ready", 0, false, 0);
    }
}
