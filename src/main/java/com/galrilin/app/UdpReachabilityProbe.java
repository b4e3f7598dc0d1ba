/*
 * Checks end to end that traffic flows through the active VPN network. It runs a small UDP
 * exchange under one shared 9-second deadline. First it polls until the active network has the VPN
 * transport and binds the socket to it. Then it repeats a hello until that exact hello comes back.
 * A challenge whose payload passes a character check is answered with an ack, and the hello is
 * sent again. The isCurrent callback is checked on every pass, so a stale attempt stops early and
 * returns false.
 */
package com.galrilin.app;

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

import x4.a_2;

public final class UdpReachabilityProbe {
    public static final UdpReachabilityProbe INSTANCE = new UdpReachabilityProbe();
    private static final byte[] helloMagic;
    private static final byte[] replyMagic;
    private static final byte[] ackMagic;

    private UdpReachabilityProbe() {
    }

    static {
        Charset charset = H4.d_2.f;
        byte[] bytes = "RGH1".getBytes(charset);
        y4.l.e(bytes, "getBytes(...)");
        // The hello is the 4-byte tag followed by 43 zero bytes, 47 bytes in all. Every accepted
        // reply must be exactly this length.
        helloMagic = k4.i_2.u(bytes, new byte[43]);
        byte[] bytes2 = "RGR1".getBytes(charset);
        y4.l.e(bytes2, "getBytes(...)");
        replyMagic = bytes2;
        byte[] bytes3 = "RGA1".getBytes(charset);
        y4.l.e(bytes3, "getBytes(...)");
        ackMagic = bytes3;
    }

    public final boolean probe(ConnectivityManager connectivity, a_2 isCurrent) throws IOException, InterruptedException {
        y4.l.f(connectivity, "connectivity");
        y4.l.f(isCurrent, "isCurrent");

        DatagramSocket socket = new DatagramSocket();
        try {
            // Each receive gives up after 400 ms, so the hello is resent about that often until
            // the deadline.
            socket.setSoTimeout(400);
            // One deadline covers both the network wait and the exchange, so time spent waiting
            // for the network shortens the exchange.
            long deadline = SystemClock.elapsedRealtime() + 9000;
            // Wait for an active VPN-transport network and bind the socket to it.
            while ((Boolean) isCurrent.b() && SystemClock.elapsedRealtime() < deadline) {
                Network network = connectivity.getActiveNetwork();
                if (network == null) {
                    Thread.sleep(100);
                    continue;
                }
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                // The value 4 is NetworkCapabilities.TRANSPORT_VPN. A non-VPN active network is
                // treated the same as having none.
                if (capabilities == null || !capabilities.hasTransport(4)) {
                    Thread.sleep(100);
                    continue;
                }
                network.bindSocket(socket);
                break;
            }
            // The loop may also exit because the attempt went stale or time ran out. Without this
            // recheck the socket would be used unbound.
            if (!((Boolean) isCurrent.b()) || SystemClock.elapsedRealtime() >= deadline) {
                u4.a_2.a(socket, null);
                return false;
            }

            // Connecting fixes the peer, so the send calls need no address and datagrams from
            // other sources are filtered out.
            socket.connect(new InetSocketAddress("198.18.96.10", 41439));
            // An echoed hello means success; an RGR1 challenge with a safe token is answered with RGA1.
            main:
            while ((Boolean) isCurrent.b() && SystemClock.elapsedRealtime() < deadline) {
                socket.send(new DatagramPacket(helloMagic, helloMagic.length));
                // The buffer is one byte larger than the hello. An oversized datagram then shows a
                // length of 48, not a truncated 47, and the length check rejects it.
                DatagramPacket incoming = new DatagramPacket(new byte[helloMagic.length + 1], helloMagic.length + 1);
                try {
                    socket.receive(incoming);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                if (!((Boolean) isCurrent.b()) || incoming.getLength() != helloMagic.length) {
                    continue;
                }

                byte[] data = incoming.getData();
                y4.l.e(data, "getData(...)");
                byte[] receivedData = Arrays.copyOf(data, incoming.getLength());
                y4.l.e(receivedData, "copyOf(...)");

                if (Arrays.equals(receivedData, helloMagic)) {
                    u4.a_2.a(socket, null);
                    return true;
                }
                // Any 47-byte reply that is neither the echo nor tagged with the reply prefix is
                // ignored.
                byte[] rPrefix = Arrays.copyOf(receivedData, 4);
                y4.l.e(rPrefix, "copyOf(...)");
                if (!Arrays.equals(rPrefix, replyMagic)) {
                    continue;
                }
                // The nonce is the 43 bytes after the 4-byte prefix.
                byte[] nonce = k4.i_2.m(receivedData, 4, receivedData.length);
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
                byte[] ack = k4.i_2.u(ackMagic, nonce);
                socket.send(new DatagramPacket(ack, ack.length));
            }
            u4.a_2.a(socket, null);
            return false;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable thrown) {
                u4.a_2.a(socket, th);
                throw thrown;
            }
        }
    }
}
