/*
 * Outcome of starting the packet transport: either ready, or failed with a reason and a flag
 * saying whether a retry is allowed.
 */
package com.galrilin.app

data class PacketTransportStartupResult(
  val ready: Boolean,
  val reason: String = "",
  val retryable: Boolean = false,
) {
  override fun toString(): String {
    return "GalriLinPacketTransportStartupResult(ready=$ready, reason=$reason, retryable=$retryable)"
  }

  companion object {
    fun success(): PacketTransportStartupResult = PacketTransportStartupResult(ready = true)

    /**
     * A failure is non-retryable unless the caller passes retryable = true. Success keeps the
     * empty reason.
     */
    fun failure(
      reason: String,
      retryable: Boolean = false,
    ): PacketTransportStartupResult =
      PacketTransportStartupResult(
        ready = false,
        reason = reason,
        retryable = retryable,
      )
  }
}
