/*
 * A transport named "scaffold_drop" that never sends anything: every transmit call returns a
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
    public SendOutcome transmit(String sessionId, byte[] packetBuffer, int ecnClass) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(packetBuffer, "packetBuffer");
        return new SendOutcome(Disposition.DROPPED, "android_packet_transport_not_ready", 0, false, 0, 28, null);
    }
}
