/*
 * Snapshot of a provider keepalive loop: the configured interval and ack timeout, running totals
 * of probes, acks and failures, and the timestamps, round-trip time, counters and reason from the
 * most recent events.
 */
package com.galrilin.app

data class GalriLinProviderKeepaliveStatus(
    val status: String,
    val intervalMs: Long,
    val ackTimeoutMs: Long,
    val probesSentTotal: Long,
    val acksTotal: Long,
    val failuresTotal: Long,
    val lastProbeSentAtMs: Long,
    val lastAckAtMs: Long,
    val lastFailureAtMs: Long,
    val lastRttMs: Long,
    val lastClientCounter: Long,
    val lastAckServerTimeMs: Long,
    val lastFailureReason: String,
) {
    companion object {
        /**
         * Every number is zero and the reason is empty, so consumers can tell this apart from
         * other snapshots only by its status.
         */
        fun unsupportedStatus(): GalriLinProviderKeepaliveStatus = GalriLinProviderKeepaliveStatus(
            status = "unsupported",
            intervalMs = 0L,
            ackTimeoutMs = 0L,
            probesSentTotal = 0L,
            acksTotal = 0L,
            failuresTotal = 0L,
            lastProbeSentAtMs = 0L,
            lastAckAtMs = 0L,
            lastFailureAtMs = 0L,
            lastRttMs = 0L,
            lastClientCounter = 0L,
            lastAckServerTimeMs = 0L,
            lastFailureReason = "",
        )

        /**
         * Same zeroed fields as unsupportedStatus; only the status string differs.
         */
        fun stoppedStatus(): GalriLinProviderKeepaliveStatus = unsupportedStatus().copy(status = "stopped")
    }
}
