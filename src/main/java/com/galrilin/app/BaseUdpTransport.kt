/*
 * Base of the transports that hand inbound frames to one attached session: open attaches the
 * receiver, dispatchFrame delivers to it while the session matches, and detach, clear or release
 * drop it.
 */
package com.galrilin.app

abstract class BaseUdpTransport : Transport {
  @Volatile private var attachedSessionId: String? = null
  @Volatile private var receiver: PacketReceiver? = null

  override val sessionId: String
    get() = attachedSessionId ?: ""

  @Synchronized
  override fun open(sessionId: String, receiver: PacketReceiver): PacketTransportStartupResult {
    attachedSessionId = sessionId
    this.receiver = receiver
    return PacketTransportStartupResult.success()
  }

  @Synchronized
  protected fun detachSession(sessionId: String) {
    if (attachedSessionId == sessionId) {
      attachedSessionId = null
      receiver = null
    }
  }

  override fun clearSession(sessionId: String) = detachSession(sessionId)

  override fun release(sessionId: String) = detachSession(sessionId)

  protected fun dispatchFrame(sessionId: String, framePayload: ByteArray, payloadLength: Int): PacketTransportResult {
    val target = receiver
    if (target == null || attachedSessionId != sessionId) {
      return PacketTransportResult(Disposition.DROPPED, "android_packet_session_not_attached")
    }
    return target.receive(sessionId, framePayload, payloadLength)
  }
}
