/*
 * Sends and receives IP packets for one session through a DTLS client from the dtlsv3 library.
 * open builds a DeviceKeySigner from the configured key alias and asks the ForwardingOpen handle
 * for a client, passing a callback that protects and binds each socket. It then stores the client
 * and starts a daemon thread that pushes inbound packets to the PacketReceiver. send and
 * getSessionId read the shared volatile client without locking, while open and release are
 * synchronized. release clears the client before closing it, which is how the receive thread
 * learns to stop without reporting a failure.
 */
package com.galrilin.app;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import dtlsv3.Client;
import dtlsv3.Dtlsv3;
import dtlsv3.ForwardingOpen;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

final class DtlsForwarder implements Transport {
    private final String profile;
    private final DtlsConfig config;
    private final Network network;
    private final Function1 protect;
    private final Function2 onFailure;
    private final String name;
    /**
     * Created once per forwarder; close cancels it, and open reads its failureCode after a failed
     * openAndroid.
     */
    private final ForwardingOpen forwardingOpen;
    /**
     * Volatile because the receive thread, send and getSessionId read it without the lock; null
     * means no open session.
     */
    private volatile Client client;

    public DtlsForwarder(String profile, DtlsConfig config, Network network, Function1 protect, Function2 onFailure) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(protect, "protect");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        this.profile = profile;
        this.config = config;
        this.network = network;
        this.protect = protect;
        this.onFailure = onFailure;
        this.name = "dtls_v3_" + config.getCarrier();
        this.forwardingOpen = Dtlsv3.beginForwardingOpen();
    }

    // Protects the socket from the VPN and binds it to the underlying network when one is set.
    private static final boolean protectSocket(DtlsForwarder forwarder, int socketDescriptor) {
        // A false answer from protect stops here before any binding; an exception thrown by
        // protect itself is outside the try and propagates.
        if (!((Boolean) forwarder.protect.invoke(socketDescriptor)).booleanValue()) {
            return false;
        }
        try {
            Network network = forwarder.network;
            if (network != null) {
                ParcelFileDescriptor wrapped = ParcelFileDescriptor.fromFd(socketDescriptor);
                try {
                    network.bindSocket(wrapped.getFileDescriptor());
                } catch (Throwable throwable) {
                    kotlin.io.CloseableKt.closeFinally(wrapped, throwable);
                    throw throwable;
                }
                kotlin.io.CloseableKt.closeFinally(wrapped, null);
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private static final void receiveLoop(DtlsForwarder forwarder, Client current, PacketReceiver receiver, String sessionId) {
        try {
            // Identity check against the captured client: once release sets the field to null or a
            // new open replaces it, the loop ends.
            while (forwarder.client == current) {
                byte[] packet = current.receivePacket();
                // receivePacket can return after release has cleared the field, so this check
                // keeps a late packet from reaching the receiver.
                if (forwarder.client != current) {
                    return;
                }
                Intrinsics.checkNotNull(packet);
                receiver.receive(sessionId, packet, packet.length);
            }
        } catch (Exception exception) {
            // An exception raised after release or a newer open has replaced the field is dropped
            // without calling onFailure.
            if (forwarder.client != current) {
                return;
            }
            // The client's termination code picks the failure category, whose isRetryable becomes
            // the second argument to onFailure; a null exception message becomes
            // android_dtls_session_closed.
            FailureCategory category = FailureCategory.Companion.fromCode((int) current.terminationCode());
            String message = exception.getMessage();
            if (message == null) {
                message = "android_dtls_session_closed";
            }
            forwarder.onFailure.invoke(message, category.isRetryable());
        }
    }

    private final PacketTransportResult result(Disposition status) {
        return new PacketTransportResult(status, "android_dtls_forwarding", 0, false, 0);
    }

    @Override
    public synchronized void release(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        // Cancels the pending open first; the client is then cleared before it is closed, so the
        // receive loop sees the mismatch if receivePacket fails during the close.
        close();
        Client current = this.client;
        this.client = null;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void close() {
        this.forwardingOpen.cancel();
    }

    @Override
    public PacketTransportResult send(String sessionId, byte[] packetBuffer, int length) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(packetBuffer, "packetBuffer");
        Client current = this.client;
        if (current == null) {
            return result(Disposition.DROPPED);
        }
        // Accepts only lengths 20 through 1280 with a first byte of 69, which describeIpv4Packet
        // would read as version 4 with a 20-byte header; for example length 19 or 1281 is dropped
        // without touching the client.
        if (20 > length || length >= 1281 || (packetBuffer[0] & 255) != 69) {
            return result(Disposition.DROPPED);
        }
        try {
            // Copies exactly length bytes, so a 1500-byte buffer holding a 60-byte packet sends 60
            // bytes; an exception from copying or sendPacket is reported as DROPPED rather than
            // thrown.
            byte[] packet = Arrays.copyOf(packetBuffer, length);
            Intrinsics.checkNotNullExpressionValue(packet, "copyOf(...)");
            current.sendPacket(packet);
            return result(Disposition.DELIVERED);
        } catch (Exception exception) {
            return result(Disposition.DROPPED);
        }
    }

    @Override
    public void clearSession(String sessionId) {
        Transport.super.clearSession(sessionId);
    }

    @Override
    public GalriLinProviderKeepaliveStatus currentStats(boolean sessionActive) {
        return Transport.super.currentStats(sessionActive);
    }

    @Override
    public String getSessionId() {
        Client current = this.client;
        if (current != null) {
            return current.forwardingAddress();
        }
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public synchronized PacketTransportStartupResult open(String sessionId, PacketReceiver receiver) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        if (this.client != null) {
            throw new IllegalStateException("Check failed.");
        }
        DeviceKeySigner signer;
        try {
            signer = new DeviceKeySigner(this.config.getKeyAlias());
        } catch (Exception exception) {
            return PacketTransportStartupResult.Companion.failure("android_dtls_device_key_unavailable", false);
        }
        Client openForwarding;
        try {
            openForwarding = this.forwardingOpen.openAndroid(this.profile, signer, socketDescriptor -> protectSocket(this, socketDescriptor));
        } catch (Exception exception) {
            // After a failed openAndroid, the handle's failureCode decides whether the startup
            // failure is marked retryable.
            FailureCategory category = FailureCategory.Companion.fromCode((int) this.forwardingOpen.failureCode());
            return PacketTransportStartupResult.Companion.failure("android_dtls_start_failed", category.isRetryable());
        }
        // The client must be stored before the thread starts; otherwise the loop's identity check
        // would fail at once and the thread would exit.
        this.client = openForwarding;
        Thread thread = new Thread(() -> receiveLoop(this, openForwarding, receiver, sessionId), "RapidoDtlsReceive");
        thread.setDaemon(true);
        thread.start();
        return PacketTransportStartupResult.Companion.success();
    }
}
