/*
 * Checks end to end that traffic flows through the active VPN network. It runs a small UDP
 * exchange under one shared 9-second deadline. First it polls until the active network has the VPN
 * transport and binds the socket to it. Then it repeats a hello until that exact hello comes back.
 * A challenge whose payload passes a character check is answered with an ack, and the hello is
 * sent again. The isCurrent callback is checked on every pass, so a stale attempt stops early and
 * returns false.
 */
package com.galrilin.app;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.jvm.functions.Function0;

public final class UdpReachabilityProbe {
    public static final UdpReachabilityProbe INSTANCE = new UdpReachabilityProbe();
    private static final byte[] helloMagic;
    private static final byte[] replyMagic;
    private static final byte[] ackMagic;

    private UdpReachabilityProbe() {
    }

    static {
        Charset charset = kotlin.text.Charsets.UTF_8;
        byte[] helloTag = "RGH1".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(helloTag, "getBytes(...)");
        // The hello is the 4-byte tag followed by 43 zero bytes, 47 bytes in all. Every accepted
        // reply must be exactly this length.
        helloMagic = kotlin.collections.ArraysKt.plus(helloTag, new byte[43]);
        byte[] replyTag = "RGR1".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(replyTag, "getBytes(...)");
        replyMagic = replyTag;
        byte[] ackTag = "RGA1".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(ackTag, "getBytes(...)");
        ackMagic = ackTag;
    }

    public final boolean probe(ConnectivityManager connectivity, Function0 isCurrent) throws IOException, InterruptedException {
        Intrinsics.checkNotNullParameter(connectivity, "connectivity");
        Intrinsics.checkNotNullParameter(isCurrent, "isCurrent");

        DatagramSocket socket = new DatagramSocket();
        try {
            // Each receive gives up after 400 ms, so the hello is resent about that often until
            // the deadline.
            socket.setSoTimeout(400);
            // One deadline covers both the network wait and the exchange, so time spent waiting
            // for the network shortens the exchange.
            long deadline = SystemClock.elapsedRealtime() + 9000;
            // Wait for an active VPN-transport network and bind the socket to it.
            while ((Boolean) isCurrent.invoke() && SystemClock.elapsedRealtime() < deadline) {
                Network network = connectivity.getActiveNetwork();
                if (network == null) {
                    Thread.sleep(100);
                    continue;
                }
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                // A non-VPN active network is treated the same as having none.
                if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    Thread.sleep(100);
                    continue;
                }
                network.bindSocket(socket);
                break;
            }
            // The loop may also exit because the attempt went stale or time ran out. Without this
            // recheck the socket would be used unbound.
            if (!((Boolean) isCurrent.invoke()) || SystemClock.elapsedRealtime() >= deadline) {
                kotlin.io.CloseableKt.closeFinally(socket, null);
                return false;
            }

            // Connecting fixes the peer, so the send calls need no address and datagrams from
            // other sources are filtered out.
            // "galrilin.reachability.target" ("host:port") points the probe at another responder.
            String target = System.getProperty("galrilin.reachability.target", "198.18.96.10:41439");
            int colon = target.lastIndexOf(':');
            socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))));
            // An echoed hello means success; an RGR1 challenge with a safe token is answered with RGA1.
            main:
            while ((Boolean) isCurrent.invoke() && SystemClock.elapsedRealtime() < deadline) {
                socket.send(new DatagramPacket(helloMagic, helloMagic.length));
                // The buffer is one byte larger than the hello. An oversized datagram then shows a
                // length of 48, not a truncated 47, and the length check rejects it.
                DatagramPacket incoming = new DatagramPacket(new byte[helloMagic.length + 1], helloMagic.length + 1);
                try {
                    socket.receive(incoming);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                if (!((Boolean) isCurrent.invoke()) || incoming.getLength() != helloMagic.length) {
                    continue;
                }

                byte[] data = incoming.getData();
                Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
                byte[] receivedData = Arrays.copyOf(data, incoming.getLength());
                Intrinsics.checkNotNullExpressionValue(receivedData, "copyOf(...)");

                if (Arrays.equals(receivedData, helloMagic)) {
                    kotlin.io.CloseableKt.closeFinally(socket, null);
                    return true;
                }
                // Any 47-byte reply that is neither the echo nor tagged with the reply prefix is
                // ignored.
                byte[] replyPrefix = Arrays.copyOf(receivedData, 4);
                Intrinsics.checkNotNullExpressionValue(replyPrefix, "copyOf(...)");
                if (!Arrays.equals(replyPrefix, replyMagic)) {
                    continue;
                }
                // The nonce is the 43 bytes after the 4-byte prefix.
                byte[] nonce = kotlin.collections.ArraysKt.copyOfRange(receivedData, 4, receivedData.length);
                for (byte nonceByte : nonce) {
                    char ch = (char) nonceByte;
                    // Only letters, digits, '-' and '_' are accepted. A negative byte cast to char
                    // becomes a value above 0xFF7F and is rejected. One bad byte skips the ack,
                    // and the next pass sends a new hello.
                    if ((('a' > ch || ch >= '{') && ('A' > ch || ch >= '[') && ('0' > ch || ch >= ':') && ch != '-' && ch != '_')) {
                        continue main;
                    }
                }
                // The ack is the 4-byte ack tag plus the nonce, 47 bytes. The loop then goes on
                // waiting for the echoed hello.
                byte[] ack = kotlin.collections.ArraysKt.plus(ackMagic, nonce);
                socket.send(new DatagramPacket(ack, ack.length));
            }
            kotlin.io.CloseableKt.closeFinally(socket, null);
            return false;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable thrown) {
                kotlin.io.CloseableKt.closeFinally(socket, th);
                throw thrown;
            }
        }
    }
}
