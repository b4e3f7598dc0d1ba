/*
 * Stands in for a UDP server socket on 127.0.0.1: a daemon thread hands each datagram to the subclass.
 */
package com.galrilin.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

abstract class UdpStandIn {
    private final DatagramSocket socket;

    UdpStandIn(String name) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, name);
        thread.setDaemon(true);
        thread.start();
    }

    final int port() {
        return socket.getLocalPort();
    }

    final void send(byte[] data, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    abstract void handle(byte[] data, InetSocketAddress from) throws IOException;

    private void serve() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(Arrays.copyOf(buffer, packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                System.err.println(getClass().getSimpleName() + ": " + e);
            }
        }
    }
}
