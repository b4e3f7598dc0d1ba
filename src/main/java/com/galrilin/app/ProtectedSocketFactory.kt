/*
 * Wraps a delegate SocketFactory so that every socket it hands out has been bound locally, then
 * passed to the protector, then to the network binder, in that order. Every createSocket overload
 * goes through bindProtectedSocket. The overloads that take a target then connect to it. The
 * no-argument overload returns the socket unconnected.
 */
package com.galrilin.app

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Creates sockets that are bound, protected from the VPN and bound to the
 * underlying network before they connect.
 *
 * If protection or the network binding fails, the failure is reported,
 * the socket is closed and socket creation fails; there is no fallback.
 */
internal class ProtectedSocketFactory(
    private val socketProtector: (Socket) -> Boolean,
    private val networkBinder: (Socket) -> Unit,
    private val failureSink: (String) -> Unit = {},
    private val delegate: SocketFactory = SocketFactory.getDefault(),
) : SocketFactory() {
    // Port 0 with the wildcard address, so the operating system chooses a free local port.
    private fun ephemeralAddress(): InetSocketAddress = InetSocketAddress(0)

    private fun bindProtectedSocket(address: InetSocketAddress = ephemeralAddress()): Socket {
        val socket = delegate.createSocket()
        return try {
            // Bind comes before protection and network binding, so the protector and binder always
            // receive a socket that is already bound.
            socket.bind(address)
            if (!socketProtector(socket)) {
                failureSink("android_wss_socket_protection_failed")
                throw IOException("android_wss_socket_protection_failed")
            }
            // The binder signals failure by throwing IOException. The sink is notified with its
            // own code before the exception propagates.
            try {
                networkBinder(socket)
            } catch (error: IOException) {
                failureSink("android_wss_underlying_network_bind_failed")
                throw error
            }
            socket
        } catch (error: IOException) {
            try {
                socket.close()
            } catch (closeError: IOException) {
            }
            throw error
        }
    }

    override fun createSocket(): Socket = bindProtectedSocket()

    override fun createSocket(host: String, port: Int): Socket {
        // Delegates to the no-argument overload, so the socket is bound to an ephemeral port and
        // protected before connect runs.
        val socket = createSocket()
        socket.connect(InetSocketAddress(host, port))
        return socket
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int,
    ): Socket {
        // Binds to the caller's local address and port instead of the ephemeral one. A localPort
        // of 0 still lets the operating system choose the port.
        val socket = bindProtectedSocket(InetSocketAddress(localHost, localPort))
        socket.connect(InetSocketAddress(host, port))
        return socket
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = createSocket()
        socket.connect(InetSocketAddress(host, port))
        return socket
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int,
    ): Socket {
        val socket = bindProtectedSocket(InetSocketAddress(localAddress, localPort))
        socket.connect(InetSocketAddress(address, port))
        return socket
    }
}
