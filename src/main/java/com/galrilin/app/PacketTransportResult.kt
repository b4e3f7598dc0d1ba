/*
 * Immutable outcome of handling one packet: a disposition, plus a reason and byte counts that
 * default to empty, zero and unprotected.
 */
package com.galrilin.app

data class PacketTransportResult(
  val disposition: Disposition,
  val reason: String = "",
  val bytesDelivered: Int = 0,
  val protectedForServer: Boolean = false,
  val protectedBytes: Int = 0,
) {
  override fun toString(): String {
    return "GalriLinPacketTransportResult(disposition=$disposition, reason=$reason, " +
        "bytesDelivered=$bytesDelivered, protectedForServer=$protectedForServer, " +
        "protectedBytes=$protectedBytes)"
  }
}
