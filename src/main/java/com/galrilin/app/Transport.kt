/*
 * A packet transport that carries one session's packets between the data plane and the server.
 * open attaches the receiver that inbound packets go to; release ends the session and frees the
 * transport's resources.
 */
package com.galrilin.app

interface Transport {
  val name: String

  val sessionId: String
    get() = ""

  fun open(sessionId: String, receiver: PacketReceiver): PacketTransportStartupResult

  fun send(sessionId: String, packetBuffer: ByteArray, length: Int): PacketTransportResult

  fun clearSession(sessionId: String) {}

  fun release(sessionId: String) {}

  fun close() {}

  fun currentStats(sessionActive: Boolean): GalriLinProviderKeepaliveStatus =
    GalriLinProviderKeepaliveStatus.unsupportedStatus()
}
