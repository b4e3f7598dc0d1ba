/*
 * Writes a session's packet bytes or closes the session, either possibly throwing IOException.
 */
package com.galrilin.app;

import java.io.IOException;

public interface PacketSink {
    void close(String sessionId) throws IOException;

    void write(String sessionId, byte[] packetBuffer, int length) throws IOException;
}
