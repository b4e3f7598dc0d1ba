/*
 * Lists handshake stages in a fixed order, each with a lowercase label for display or reporting.
 * Ordinal order follows declaration order, from validation through open.
 */
package com.galrilin.app;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum HandshakeStage {
    VALIDATION("validation"),
    DNS("dns"),
    CONNECT("connect"),
    TLS("tls"),
    UPGRADE("upgrade"),
    OPEN("open");

    /**
     * Built once from values() when the class loads.
     */
    private static final EnumEntries<HandshakeStage> entries = EnumEntriesKt.enumEntries(values());
    private final String label;

    private HandshakeStage(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
