/*
 * Immutable snapshot of one session's traffic counters: a session id plus ten long counts covering
 * packets and bytes to and from the device, handed to the transport, dropped before it, protected
 * for the server, and transport errors. Instances compare, hash and print by all eleven fields, so
 * two snapshots with equal counts for the same session are interchangeable.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

public final class GalriLinDataPlaneStats {
    private final String sessionId;
    private final long packetsFromDevice;
    private final long bytesFromDevice;
    private final long packetsToDevice;
    private final long bytesToDevice;
    /**
     * Counters come in packet and byte pairs, except packetsDroppedBeforeTransport and
     * transportErrors, which have no byte counterpart.
     */
    private final long packetsDeliveredToTransport;
    private final long bytesDeliveredToTransport;
    private final long packetsDroppedBeforeTransport;
    private final long packetsProtectedForServer;
    private final long bytesProtectedForServer;
    private final long transportErrors;

    /**
     * Ten long arguments follow sessionId in a fixed order, and the compiler cannot catch two of
     * them being swapped; each goes to the field of the same name.
     */
    public GalriLinDataPlaneStats(String sessionId, long packetsFromDevice, long bytesFromDevice, long packetsToDevice, long bytesToDevice, long packetsDeliveredToTransport, long bytesDeliveredToTransport, long packetsDroppedBeforeTransport, long packetsProtectedForServer, long bytesProtectedForServer, long transportErrors) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.sessionId = sessionId;
        this.packetsFromDevice = packetsFromDevice;
        this.bytesFromDevice = bytesFromDevice;
        this.packetsToDevice = packetsToDevice;
        this.bytesToDevice = bytesToDevice;
        this.packetsDeliveredToTransport = packetsDeliveredToTransport;
        this.bytesDeliveredToTransport = bytesDeliveredToTransport;
        this.packetsDroppedBeforeTransport = packetsDroppedBeforeTransport;
        this.packetsProtectedForServer = packetsProtectedForServer;
        this.bytesProtectedForServer = bytesProtectedForServer;
        this.transportErrors = transportErrors;
    }

    public final long getBytesFromDevice() {
        return this.bytesFromDevice;
    }

    public final long getBytesProtectedForServer() {
        return this.bytesProtectedForServer;
    }

    public final long getBytesToDevice() {
        return this.bytesToDevice;
    }

    public final long getPacketsDeliveredToTransport() {
        return this.packetsDeliveredToTransport;
    }

    public final long getPacketsDroppedBeforeTransport() {
        return this.packetsDroppedBeforeTransport;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GalriLinDataPlaneStats)) {
            return false;
        }
        GalriLinDataPlaneStats galriLinDataPlaneStats = (GalriLinDataPlaneStats) obj;
        // Compares sessionId by value and every counter by ==, so a snapshot differing in any
        // single count, such as transportErrors 0 versus 1, is not equal.
        return Intrinsics.areEqual(this.sessionId, galriLinDataPlaneStats.sessionId) && this.packetsFromDevice == galriLinDataPlaneStats.packetsFromDevice && this.bytesFromDevice == galriLinDataPlaneStats.bytesFromDevice && this.packetsToDevice == galriLinDataPlaneStats.packetsToDevice && this.bytesToDevice == galriLinDataPlaneStats.bytesToDevice && this.packetsDeliveredToTransport == galriLinDataPlaneStats.packetsDeliveredToTransport && this.bytesDeliveredToTransport == galriLinDataPlaneStats.bytesDeliveredToTransport && this.packetsDroppedBeforeTransport == galriLinDataPlaneStats.packetsDroppedBeforeTransport && this.packetsProtectedForServer == galriLinDataPlaneStats.packetsProtectedForServer && this.bytesProtectedForServer == galriLinDataPlaneStats.bytesProtectedForServer && this.transportErrors == galriLinDataPlaneStats.transportErrors;
    }

    public final long getPacketsFromDevice() {
        return this.packetsFromDevice;
    }

    public final long getPacketsProtectedForServer() {
        return this.packetsProtectedForServer;
    }

    public final long getPacketsToDevice() {
        return this.packetsToDevice;
    }

    public int hashCode() {
        // Starts from the session id hash and, for each counter in declaration order, multiplies
        // by 31 and adds Long.hashCode, which folds the high 32 bits into the low with xor; for
        // example a counter of 5 contributes 5 and one of 2^32 contributes 1.
        return (((((((((((((((((((this.sessionId.hashCode() * 31) + Long.hashCode(this.packetsFromDevice)) * 31) + Long.hashCode(this.bytesFromDevice)) * 31) + Long.hashCode(this.packetsToDevice)) * 31) + Long.hashCode(this.bytesToDevice)) * 31) + Long.hashCode(this.packetsDeliveredToTransport)) * 31) + Long.hashCode(this.bytesDeliveredToTransport)) * 31) + Long.hashCode(this.packetsDroppedBeforeTransport)) * 31) + Long.hashCode(this.packetsProtectedForServer)) * 31) + Long.hashCode(this.bytesProtectedForServer)) * 31) + Long.hashCode(this.transportErrors);
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final long getTransportErrors() {
        return this.transportErrors;
    }

    public String toString() {
        // Lists all eleven fields as name=value pairs in declaration order, giving the whole
        // snapshot in one line.
        return "GalriLinDataPlaneStats(sessionId=" + this.sessionId + ", packetsFromDevice=" + this.packetsFromDevice + ", bytesFromDevice=" + this.bytesFromDevice + ", packetsToDevice=" + this.packetsToDevice + ", bytesToDevice=" + this.bytesToDevice + ", packetsDeliveredToTransport=" + this.packetsDeliveredToTransport + ", bytesDeliveredToTransport=" + this.bytesDeliveredToTransport + ", packetsDroppedBeforeTransport=" + this.packetsDroppedBeforeTransport + ", packetsProtectedForServer=" + this.packetsProtectedForServer + ", bytesProtectedForServer=" + this.bytesProtectedForServer + ", transportErrors=" + this.transportErrors + ')';
    }
}
