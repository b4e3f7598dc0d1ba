/*
 * The local end of the wss packet transport: a loopback UDP port on one side and one WebSocket on
 * the other. start validates the settings, opens the WebSocket through sockets that
 * ProtectedSocketFactory protects and binds to the underlying network, checks that the endpoint
 * agreed to the subprotocol, and then relays: each datagram arriving on the loopback port goes out
 * as one binary message, and each binary message comes back as one datagram to the port that last
 * sent. A startup failure is named by the HandshakeStage it happened at; a failure after startup is
 * reported once through onFailure.
 */
package com.galrilin.app

import android.net.Network
import android.util.Log
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Null settings take the defaults: a 10 s connect timeout (as the tunnel-start timer assumes) and
 * messages up to the largest UDP payload. Absent subprotocol means none is offered, and then the
 * endpoint must not pick one either.
 */
class WssUdpBridge(
    private val url: String?,
    private val subprotocol: String?,
    private val connectTimeoutMs: Int?,
    private val maxMessageBytes: Int?,
    private val tcpSocketProtector: (Socket) -> Boolean,
    private val network: Network,
    private val onFailure: (String) -> Unit,
) {
    /** Empty until a failure; a startup failure reads android_wss_<stage>_failed or _timeout. */
    @Volatile
    var failureReason: String = ""
        private set

    private val lock = Any()
    private val handshakeDone = CountDownLatch(1)
    // Every TCP socket OkHttp asked for; whether one got connected tells connect from later stages.
    private val sockets = CopyOnWriteArrayList<Socket>()
    @Volatile private var resolved = false
    @Volatile private var socketFailure: String? = null
    @Volatile private var peer: SocketAddress? = null
    @Volatile private var opened = false
    // Guarded by lock: at most one of running/failed/closed decides what happens next.
    private var started = false
    private var running = false
    private var failed = false
    private var closed = false
    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private var loopback: DatagramSocket? = null

    /** Returns the loopback port to send datagrams to, or null with failureReason set. */
    fun start(): Int? {
        synchronized(lock) {
            if (started || closed) return null
            started = true
        }
        val timeoutMs = connectTimeoutMs ?: DEFAULT_CONNECT_TIMEOUT_MS
        // A message must fit one datagram back, so larger limits are held to that.
        val limit = minOf(maxMessageBytes ?: MAX_DATAGRAM_BYTES, MAX_DATAGRAM_BYTES)
        val target = parseUrl(url)
        if (target == null || timeoutMs <= 0 || limit <= 0 || (subprotocol != null && !subprotocol.matches(TOKEN))) {
            failStartup(HandshakeStage.VALIDATION, "failed")
            return null
        }
        val okClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    Dns.SYSTEM.lookup(hostname).also { resolved = true }
            })
            .socketFactory(
                ProtectedSocketFactory(
                    { socket -> sockets.add(socket); tcpSocketProtector(socket) },
                    { socket -> network.bindSocket(socket) },
                    { reason -> socketFailure = reason },
                ),
            )
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url(target)
            .apply { subprotocol?.let { header(PROTOCOL_HEADER, it) } }
            .build()
        synchronized(lock) {
            client = okClient
            webSocket = okClient.newWebSocket(request, Relay(limit))
        }
        val finished = try {
            handshakeDone.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!finished) failStartup(stageOf(null, null), "timeout")
        val port = synchronized(lock) {
            if (failed || closed || !opened) null else openLoopback(limit)
        }
        if (port == null) teardown()
        return port
    }

    fun isHealthy(): Boolean = synchronized(lock) { running && !failed && !closed }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        teardown()
    }

    // Called with lock held once the WebSocket is open; the uplink thread starts only on success.
    private fun openLoopback(limit: Int): Int? {
        val ws = webSocket ?: return null
        val socket = try {
            DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        } catch (_: IOException) {
            failed = true
            failureReason = reasonFor(HandshakeStage.OPEN, "failed")
            return null
        }
        loopback = socket
        running = true
        Thread({ relayUplink(socket, ws, limit) }, "GalriLinWssUplink").apply {
            isDaemon = true
            start()
        }
        return socket.localPort
    }

    private fun relayUplink(socket: DatagramSocket, ws: WebSocket, limit: Int) {
        // One byte more than the limit, so an oversized datagram is seen as such, not truncated.
        val buffer = ByteArray(limit + 1)
        val packet = DatagramPacket(buffer, buffer.size)
        while (true) {
            try {
                packet.length = buffer.size
                socket.receive(packet)
            } catch (_: IOException) {
                lost("android_wss_loopback_failed")
                return
            }
            if (!packet.address.isLoopbackAddress) continue
            peer = packet.socketAddress
            if (packet.length > limit) {
                Log.w(TAG, "Refused datagram of ${packet.length} bytes over max_message_bytes=$limit")
                continue
            }
            // false means the WebSocket is closing or its queue is full; either ends the session.
            if (!ws.send(buffer.toByteString(0, packet.length))) {
                lost("android_wss_send_failed")
                return
            }
        }
    }

    private inner class Relay(private val limit: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (response.header(PROTOCOL_HEADER) != subprotocol) {
                webSocket.cancel()
                failStartup(HandshakeStage.UPGRADE, "failed")
                return
            }
            opened = true
            handshakeDone.countDown()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val target = peer ?: return
            if (bytes.size > limit) {
                Log.w(TAG, "Refused message of ${bytes.size} bytes over max_message_bytes=$limit")
                return
            }
            val socket = synchronized(lock) { loopback } ?: return
            try {
                socket.send(DatagramPacket(bytes.toByteArray(), bytes.size, target))
            } catch (_: IOException) {
                lost("android_wss_loopback_failed")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            lost("android_wss_endpoint_closed")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            when {
                opened -> lost("android_wss_connection_lost")
                // Socket and call timeouts are InterruptedIOExceptions; they read as the start timing out.
                t is InterruptedIOException -> failStartup(stageOf(t, response), "timeout")
                else -> failStartup(stageOf(t, response), "failed")
            }
        }
    }

    private fun stageOf(error: Throwable?, response: Response?): HandshakeStage = when {
        opened -> HandshakeStage.OPEN
        response != null -> HandshakeStage.UPGRADE
        error is UnknownHostException || (sockets.isEmpty() && !resolved) -> HandshakeStage.DNS
        sockets.none { it.isConnected } -> HandshakeStage.CONNECT
        // OkHttp reports no TLS progress to WebSocket calls, so an SSL error is what names TLS.
        error is SSLException -> HandshakeStage.TLS
        else -> HandshakeStage.UPGRADE
    }

    private fun reasonFor(stage: HandshakeStage, outcome: String): String =
        socketFailure ?: "android_wss_${stage.label}_$outcome"

    private fun failStartup(stage: HandshakeStage, outcome: String) {
        synchronized(lock) {
            if (running || failed || closed) return
            failed = true
            failureReason = reasonFor(stage, outcome)
        }
        handshakeDone.countDown()
    }

    // A loss before start returned is a startup failure at the open stage; after, it is reported.
    private fun lost(reason: String) {
        val report = synchronized(lock) {
            if (failed || closed) return
            failed = true
            failureReason = if (running) reason else reasonFor(HandshakeStage.OPEN, "failed")
            running
        }
        handshakeDone.countDown()
        if (report) {
            Log.w(TAG, "WSS bridge failed reason=$reason")
            teardown()
            onFailure(reason)
        }
    }

    private fun teardown() {
        val (ws, socket, okClient) = synchronized(lock) { Triple(webSocket, loopback, client) }
        // A WebSocket still handshaking is cancelled; an open one gets a close frame.
        if (opened) ws?.close(NORMAL_CLOSURE, null) else ws?.cancel()
        socket?.close()
        okClient?.dispatcher?.executorService?.shutdown()
        okClient?.connectionPool?.evictAll()
    }

    private fun parseUrl(value: String?): HttpUrl? {
        val text = value?.trim() ?: return null
        return when {
            text.startsWith("ws://", ignoreCase = true) -> "http://" + text.substring(5)
            text.startsWith("wss://", ignoreCase = true) -> "https://" + text.substring(6)
            else -> null
        }?.toHttpUrlOrNull()
    }

    private companion object {
        const val TAG = "GalriLinWssBridge"
        const val PROTOCOL_HEADER = "Sec-WebSocket-Protocol"
        const val NORMAL_CLOSURE = 1000
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
        // The largest payload one IPv4 UDP datagram can carry.
        const val MAX_DATAGRAM_BYTES = 65_507
        // An HTTP token (RFC 9110), which is what a subprotocol name must be.
        val TOKEN = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
    }
}
