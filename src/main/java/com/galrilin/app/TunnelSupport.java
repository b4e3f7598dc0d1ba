/*
 * Static helpers of two kinds. One group runs caller-supplied callbacks only while an AtomicLong
 * generation still equals the value the caller captured, checking it under a shared ownership
 * lock. The other builds one-line log descriptions of IPv4 packets: it parses the header, the TCP
 * or UDP ports and flags, and checks checksums with sumChecksum and foldChecksum. isLogMilestone
 * picks which packet counts are worth logging.
 */
package com.galrilin.app;

import android.net.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class TunnelSupport {
    public static final Transport createTunnel(TunnelConfig config, Function1 protect, Function1 tcpSocketProtector, Network network, Function2 onFailure) {
        switch (config.getPacketTransportKind()) {
            case "udp_dev":
                return new DataPlaneUdpTransport(config.getSessionId(), config.getPacketTransportUdpHost(), config.getPacketTransportUdpPort(), config.getPacketTransportUdpReceiveBufferBytes(), config.getPacketTransportUdpSocketTimeoutMs(), config.getDataPlaneProtocol(), config.getDataPlaneUserId(), config.getDataPlaneDeviceId(), config.getDataPlaneDeviceCredentialId(), config.getDataPlaneClientNonce(), config.getDataPlaneServerNonce(), config.getDataPlaneKeyPhase(), config.getDataPlaneSelectedTransformProfile(), config.getDataPlaneSelectedHandshakeProfile(), config.getDataPlaneTrafficKeySchedule(), config.getDataPlaneForwardSecretSharedSecret(), config.getDataPlaneForwardSecretTranscriptHash(), config.getAuthorizationDeadlineElapsedNanos(), protect, onFailure);
            case "wss":
                return new WssTransport(config, protect, tcpSocketProtector, network, onFailure);
            default:
                return createNoopTunnel(config, protect, tcpSocketProtector, network, onFailure);
        }
    }

    public static final boolean isLogMilestone(long count) {
        return isLogSample(count);
    }

    public static final String describePacket(byte[] packetBuffer, int length) {
        return describeIpv4Packet(packetBuffer, length);
    }

    public static final Object runIfCurrent(Object ownershipLock, AtomicLong generation, long expectedGeneration, Function0 authorized, Function0 activate) {
        Intrinsics.checkNotNullParameter(ownershipLock, "ownershipLock");
        Intrinsics.checkNotNullParameter(generation, "generation");
        Intrinsics.checkNotNullParameter(authorized, "authorized");
        Intrinsics.checkNotNullParameter(activate, "activate");
        synchronized (ownershipLock) {
            // Check and action run in one synchronized block, so a thread changing the generation
            // under the same lock cannot slip between them; a stale generation or a false
            // authorized gives null.
            if (generation.get() == expectedGeneration && ((Boolean) authorized.invoke()).booleanValue()) {
                return activate.invoke();
            }
            return null;
        }
    }

    // Adds big-endian 16-bit words to the sum; an odd trailing byte is padded with zero.
    private static final long sumChecksum(byte[] packet, int start, int length, long sum) {
        int index = 0;
        while (index + 1 < length) {
            sum += readU16(packet, start + index);
            index += 2;
        }
        if (index < length) {
            // An odd final byte counts as the high half of a word: a trailing 0xAB adds 0xAB00.
            sum += toUnsigned(packet[start + index]) << 8;
        }
        return sum;
    }

    private static final boolean isChecksumValid(long sum) {
        // Summing a region that includes its stored checksum field folds to 65535 when the
        // checksum matches.
        return foldChecksum(sum) == 65535;
    }

    public static final void notifyOrReport(Function0 notify, Function1 reportNotificationFailure, Function0 stop) {
        Intrinsics.checkNotNullParameter(notify, "notify");
        Intrinsics.checkNotNullParameter(reportNotificationFailure, "reportNotificationFailure");
        Intrinsics.checkNotNullParameter(stop, "stop");
        try {
            notify.invoke();
        } catch (RuntimeException exception) {
            // stop runs in finally, so it happens even if notify throws or
            // reportNotificationFailure itself throws; only a RuntimeException is passed to the
            // reporter.
            reportNotificationFailure.invoke(exception);
        } finally {
            stop.invoke();
        }
    }

    private static final Transport createNoopTunnel(TunnelConfig config, Function1 protect, Function1 tcpSocketProtector, Network network, Function2 onFailure) {
        return new ScaffoldPacketTransport();
    }

    public static final boolean closeIfExpired(Object ownershipLock, AtomicLong generation, long expectedGeneration, Function0 authorized, Function0 closeCurrent, Function0 reportExpired, Function0 stopCurrent) {
        Intrinsics.checkNotNullParameter(ownershipLock, "ownershipLock");
        Intrinsics.checkNotNullParameter(generation, "generation");
        Intrinsics.checkNotNullParameter(authorized, "authorized");
        Intrinsics.checkNotNullParameter(closeCurrent, "closeCurrent");
        Intrinsics.checkNotNullParameter(reportExpired, "reportExpired");
        Intrinsics.checkNotNullParameter(stopCurrent, "stopCurrent");
        boolean expired;
        synchronized (ownershipLock) {
            // Expired means the generation is still current but authorized now answers false.
            expired = generation.get() == expectedGeneration && !((Boolean) authorized.invoke()).booleanValue();
        }
        // closeCurrent runs outside the lock, so the generation is checked again afterwards; if a
        // newer generation began meanwhile, nothing is reported or stopped and the result is
        // false.
        if (expired && ((Boolean) closeCurrent.invoke()).booleanValue()) {
            if (generation.get() != expectedGeneration) {
                return false;
            }
            try {
                reportExpired.invoke();
            } finally {
                // stopCurrent runs even when reportExpired throws.
                stopCurrent.invoke();
            }
            return true;
        }
        return false;
    }

    // Folds the carries back into the low 16 bits (ones' complement sum).
    private static final int foldChecksum(long sum) {
        long value = sum;
        while (true) {
            long carry = value >>> 16;
            if (carry == 0) {
                return (int) (65535 & value);
            }
            // Example: 0x1FFFE folds to 0xFFFE + 1 = 0xFFFF; the loop repeats because one fold can
            // carry again.
            value = (65535 & value) + carry;
        }
    }

    private static final String formatIpv4(byte[] packet, int offset) {
        return toUnsigned(packet[offset]) + "." + toUnsigned(packet[offset + 1]) + "." + toUnsigned(packet[offset + 2]) + "." + toUnsigned(packet[offset + 3]);
    }

    private static final String checksumStatus(byte[] packet, int ipHeaderLength) {
        return isChecksumValid(sumChecksum(packet, 0, ipHeaderLength, 0L)) ? "ok" : "bad";
    }

    private static final int readU16(byte[] packet, int offset) {
        return (toUnsigned(packet[offset]) << 8) | toUnsigned(packet[offset + 1]);
    }

    private static final int toUnsigned(byte value) {
        return value & 255;
    }

    private static final boolean isLogSample(long count) {
        // True for counts 1 through 5, then 10, 25, 50, 100, and every multiple of 10000; zero and
        // negative counts also pass the first test.
        return count <= 5 || count == 10 || count == 25 || count == 50 || count == 100 || count % 10000 == 0;
    }

    public static final boolean stopIfIdle(Object ownershipLock, AtomicLong generation, long expectedGeneration, Function0 noActiveTunnel, Function0 stop) {
        Intrinsics.checkNotNullParameter(ownershipLock, "ownershipLock");
        Intrinsics.checkNotNullParameter(generation, "generation");
        Intrinsics.checkNotNullParameter(noActiveTunnel, "noActiveTunnel");
        Intrinsics.checkNotNullParameter(stop, "stop");
        synchronized (ownershipLock) {
            // Unlike closeIfExpired, stop runs while the lock is held.
            if (generation.get() != expectedGeneration || !((Boolean) noActiveTunnel.invoke()).booleanValue()) {
                return false;
            }
            stop.invoke();
            return true;
        }
    }

    private static final String describeIpv4Packet(byte[] packet, int length) {
        // Each early return names why parsing stopped, so short or non-IPv4 input never reaches
        // the header reads.
        if (length <= 0 || packet.length == 0) {
            return "ip=empty len=" + length;
        }
        int version = toUnsigned(packet[0]) >>> 4;
        if (version != 4) {
            return "ip_version=" + version + " len=" + length;
        }
        if (length < 20) {
            return "ipv4=truncated len=" + length;
        }
        // The low nibble counts 32-bit words: a first byte of 0x45 gives version 4 and ihl 20, and
        // 0x4F gives 60.
        int ihl = (toUnsigned(packet[0]) & 15) * 4;
        if (ihl < 20 || length < ihl) {
            return "ipv4=invalid_header ihl=" + ihl + " len=" + length;
        }
        int totalLength = readU16(packet, 2);
        int protocol = toUnsigned(packet[9]);
        int fragment = readU16(packet, 6);
        boolean moreFragments = (fragment & 8192) != 0;
        // 0x2000 is the more-fragments bit and the low 13 bits count 8-byte units, so a field of
        // 0x0003 gives offset 24.
        int fragmentOffset = (fragment & 8191) * 8;
        String source = formatIpv4(packet, 12);
        String destination = formatIpv4(packet, 16);
        String ipChecksum = checksumStatus(packet, ihl);
        StringBuilder builder = new StringBuilder();
        builder.append("ipv4 ");
        builder.append(source);
        builder.append("->");
        builder.append(destination);
        builder.append(" proto=");
        builder.append(protocol);
        builder.append(" total_len=");
        builder.append(totalLength);
        builder.append(" frame_len=");
        builder.append(length);
        builder.append(" ip_checksum=");
        builder.append(ipChecksum);
        builder.append((moreFragments || fragmentOffset > 0) ? " fragment_offset=" + fragmentOffset + " more_fragments=" + moreFragments : "");
        String summary = builder.toString();
        // Later fragments, protocols other than TCP (6) and UDP (17), and frames with fewer than
        // four bytes after the header stop at the IP summary, since the ports cannot be read.
        if (fragmentOffset > 0 || ((protocol != 6 && protocol != 17) || length < ihl + 4)) {
            return summary;
        }
        int sourcePort = readU16(packet, ihl);
        int destinationPort = readU16(packet, ihl + 2);
        String proto = protocol == 6 ? "tcp" : "udp";
        String transportChecksum = transportChecksumStatus(packet, length, ihl, totalLength, protocol);
        StringBuilder builder2 = new StringBuilder();
        builder2.append(summary);
        builder2.append(" ");
        builder2.append(proto);
        builder2.append("=");
        builder2.append(sourcePort);
        builder2.append("->");
        builder2.append(destinationPort);
        builder2.append(" ");
        builder2.append(proto);
        builder2.append("_checksum=");
        builder2.append(transportChecksum);
        String flagsText = "";
        // The flags byte sits 13 bytes into the TCP header, so it is read only when the frame
        // holds at least ihl + 14 bytes.
        if (protocol == 6 && length >= ihl + 14) {
            int flags = toUnsigned(packet[ihl + 13]);
            flagsText = " flags=" + tcpFlags(flags);
        }
        builder2.append(flagsText);
        return builder2.toString();
    }

    private static final String tcpFlags(int flags) {
        List flagNames = new ArrayList();
        // Names are collected in the fixed order syn, ack, fin, rst, psh regardless of bit
        // position, so 0x12 yields syn before ack; other bits such as 32 are not named.
        if ((flags & 2) != 0) {
            flagNames.add("syn");
        }
        if ((flags & 16) != 0) {
            flagNames.add("ack");
        }
        if ((flags & 1) != 0) {
            flagNames.add("fin");
        }
        if ((flags & 4) != 0) {
            flagNames.add("rst");
        }
        if ((flags & 8) != 0) {
            flagNames.add("psh");
        }
        if (flagNames.isEmpty()) {
            flagNames = kotlin.collections.CollectionsKt.listOf("none");
        }
        return String.join("|", flagNames);
    }

    // The pseudo-header sum covers the source and destination addresses, the protocol and the transport length.
    private static final String transportChecksumStatus(byte[] packet, int length, int ipHeaderLength, int totalLength, int protocol) {
        // Every summed byte must lie inside the frame: a total length below the header or above
        // the frame length gives truncated, for example totalLength 60 in a 40-byte frame.
        if (totalLength < ipHeaderLength || length < totalLength) {
            return "truncated";
        }
        int transportLength = totalLength - ipHeaderLength;
        if (transportLength <= 0) {
            return "missing";
        }
        if (protocol == 17 && transportLength >= 8) {
            // A UDP checksum field of zero means none was sent, so it is reported as none rather
            // than bad.
            if (readU16(packet, ipHeaderLength + 6) == 0) {
                return "none";
            }
        }
        long sum = sumChecksum(packet, 12, 8, 0L);
        // Example: a UDP datagram with totalLength 48 and ihl 20 adds 17 and 28 to the address sum
        // before the 28 transport bytes are summed.
        long pseudoHeaderSum = sum + protocol + transportLength;
        return isChecksumValid(sumChecksum(packet, ipHeaderLength, transportLength, pseudoHeaderSum)) ? "ok" : "bad";
    }
}
