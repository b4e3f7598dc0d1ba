/*
 * Immutable result of reading one string from a control-plane response. It pairs the decoded value
 * with the offset where the next read should start. equals and hashCode use both fields, so two
 * reads match only if they decoded the same text and stopped at the same position.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

final class ProtocolStringRead {
    private final String value;
    /**
     * Offset just past the string that was read. The caller passes it to the next read.
     */
    private final int nextOffset;

    public ProtocolStringRead(String value, int nextOffset) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.value = value;
        this.nextOffset = nextOffset;
    }

    public final int getNextOffset() {
        return this.nextOffset;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProtocolStringRead)) {
            return false;
        } else {
            ProtocolStringRead protocolStringRead = (ProtocolStringRead) other;
            // Compares the values through Intrinsics.areEqual, then the offsets by plain integer equality.
            if (!Intrinsics.areEqual(this.value, protocolStringRead.value)) {
                return false;
            } else {
                return this.nextOffset == protocolStringRead.nextOffset;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example: value "ab" (hash 3105) with offset 7 gives 3105 * 31 + 7 = 96262.
        return (this.value.hashCode() * 31) + Integer.hashCode(this.nextOffset);
    }

    @Override
    public String toString() {
        // The printed name starts with "Rapido" and differs from the class name.
        return "RapidoProtocolStringRead(value=" + this.value + ", nextOffset=" + this.nextOffset + ")";
    }
}
