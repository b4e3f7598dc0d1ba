/*
 * Stands in for the hosts beyond the VPN server: an IPv4 UDP packet comes back from where it went
 * (addresses and ports swapped, same payload) with fresh IP and UDP checksums.
 */
package com.galrilin.servers;

import java.util.Arrays;

public final class PacketEcho {
    private PacketEcho() {
    }

    /** The reply to an IPv4 UDP packet, or null for anything else (other protocols, fragments, bad lengths). */
    public static byte[] reply(byte[] ipPacket) {
        if (ipPacket.length < 28 || (ipPacket[0] & 0xF0) != 0x40 || ipPacket[9] != 17) return null;
        int headerLength = (ipPacket[0] & 0x0F) * 4;
        int totalLength = u16(ipPacket, 2);
        boolean fragment = (u16(ipPacket, 6) & 0x3FFF) != 0;
        if (headerLength < 20 || totalLength > ipPacket.length || totalLength < headerLength + 8 || fragment) return null;
        if (u16(ipPacket, headerLength + 4) != totalLength - headerLength) return null;
        byte[] reply = Arrays.copyOf(ipPacket, totalLength);
        swap(reply, 12, 16, 4);
        swap(reply, headerLength, headerLength + 2, 2);
        reply[8] = 64;
        put16(reply, 10, 0);
        put16(reply, 10, checksum(reply, 0, headerLength, 0));
        put16(reply, headerLength + 6, 0);
        // The UDP checksum covers a pseudo-header: both addresses, the protocol and the UDP length.
        long pseudo = u16(reply, 12) + u16(reply, 14) + u16(reply, 16) + u16(reply, 18) + 17 + (totalLength - headerLength);
        int udpChecksum = checksum(reply, headerLength, totalLength - headerLength, pseudo);
        put16(reply, headerLength + 6, udpChecksum == 0 ? 0xFFFF : udpChecksum);
        return reply;
    }

    private static int checksum(byte[] data, int offset, int length, long initial) {
        long sum = initial;
        for (int i = 0; i + 1 < length; i += 2) sum += u16(data, offset + i);
        if ((length & 1) != 0) sum += (data[offset + length - 1] & 255) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    private static void swap(byte[] data, int a, int b, int length) {
        for (int i = 0; i < length; i++) {
            byte t = data[a + i];
            data[a + i] = data[b + i];
            data[b + i] = t;
        }
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }
}
