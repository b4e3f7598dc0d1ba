/*
 * Accepts a session's inbound packet bytes and returns a PacketTransportResult.
 */
package com.galrilin.app;

public interface PacketReceiver {
    PacketTransportResult receive(String sessionId, byte[] packetBuffer, int length);
}
