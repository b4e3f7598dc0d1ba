/*
 * PacketSink over the TUN interface's output stream: each write is one packet.
 */
package com.galrilin.app

import java.io.OutputStream

class StreamPacketSink(private val output: OutputStream) : PacketSink {
  override fun write(sessionId: String, packetBuffer: ByteArray, length: Int) {
    output.write(packetBuffer, 0, length)
  }

  override fun close(sessionId: String) {
    output.close()
  }
}
