/*
 * Holds an immutable snapshot of one data-plane session: its running state, transport kind, packet
 * and byte counters in each direction, transport errors, a provider keepalive snapshot, a
 * millisecond update time and the last transport failure text.
 */
package com.galrilin.app

/**
 * Counters are plain Longs set by whoever builds the snapshot, and no check ties them together.
 * providerKeepalive defaults to GalriLinProviderKeepaliveStatus.unsupportedStatus() and lastTransportFailure defaults to null,
 * so callers may omit both.
 */
data class DataPlaneStatus(
    val sessionId: String,
    val running: Boolean,
    val transportKind: String,
    val packetsFromDevice: Long,
    val bytesFromDevice: Long,
    val packetsToDevice: Long,
    val bytesToDevice: Long,
    val packetsDeliveredToTransport: Long,
    val bytesDeliveredToTransport: Long,
    val packetsDroppedBeforeTransport: Long,
    val packetsProtectedForServer: Long,
    val bytesProtectedForServer: Long,
    val transportErrors: Long,
    val providerKeepalive: GalriLinProviderKeepaliveStatus = GalriLinProviderKeepaliveStatus.unsupportedStatus(),
    val updatedAtMs: Long,
    val lastTransportFailure: String? = null,
) {
    /**
     * Prints every field under the GalriLinDataPlaneStatus label, which replaces the data-class
     * default label DataPlaneStatus.
     */
    override fun toString(): String =
        "GalriLinDataPlaneStatus(sessionId=$sessionId, running=$running, transportKind=$transportKind" +
            ", packetsFromDevice=$packetsFromDevice, bytesFromDevice=$bytesFromDevice" +
            ", packetsToDevice=$packetsToDevice, bytesToDevice=$bytesToDevice" +
            ", packetsDeliveredToTransport=$packetsDeliveredToTransport" +
            ", bytesDeliveredToTransport=$bytesDeliveredToTransport" +
            ", packetsDroppedBeforeTransport=$packetsDroppedBeforeTransport" +
            ", packetsProtectedForServer=$packetsProtectedForServer" +
            ", bytesProtectedForServer=$bytesProtectedForServer, transportErrors=$transportErrors" +
            ", providerKeepalive=$providerKeepalive, updatedAtMs=$updatedAtMs" +
            ", lastTransportFailure=$lastTransportFailure)"
}
