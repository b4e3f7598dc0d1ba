/*
 * Runs a VPN session's packet data plane in two phases. startTransport builds and opens a packet
 * transport for a session without a tunnel, and startTunnel then attaches the TUN file descriptor
 * only for the session left pending. While attached, a daemon reader thread copies outbound
 * packets from the TUN stream into the transport, and the transport pushes inbound packets back
 * through writeInbound into the current inbound gate and sink. The monitor guards counters,
 * session id and attachment state, and stream and gate generations let a stale reader or write
 * notice it was detached. stop tears down, waits briefly and returns final counters.
 */
package com.galrilin.app

import android.net.Network
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * The callbacks and clock are injectable. By default the transport factory forwards both socket
 * protectors and the network to TunnelSupport.createTunnel, and monotonicNowMs derives milliseconds
 * from System.nanoTime, so status throttling does not follow wall-clock changes.
 */
internal class GalriLinDataPlane(
    private val socketProtector: (DatagramSocket) -> Boolean = { true },
    private val tcpSocketProtector: (Socket) -> Boolean = { true },
    private val packetTransportFactory: (TunnelConfig, Network?, (String, Boolean) -> Unit) -> Transport =
        { config, network, onTransportInterrupted ->
            TunnelSupport.createTunnel(config, socketProtector, tcpSocketProtector, network, onTransportInterrupted)
        },
    private val onInterrupted: (String, String, Boolean, Any?) -> Unit,
    private val onStatusChanged: (DataPlaneStatus) -> Unit = {},
    private val monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Holds the session that startTransport opened successfully and that startTunnel must match.
    // It is cleared when a tunnel attaches, on a failed open and on shutdown.
    @Volatile
    private var pendingConfigId: String? = null
    // Holds the reason and retryable flag of a transport interrupt that arrived while no tunnel
    // was attached. If it is non-null, the open in startTransport or the next startDataPlane fails
    // with that reason.
    private var pendingStop: Pair<String?, Boolean>? = null
    // Handed back to onInterrupted; startTunnel stores the ParcelFileDescriptor here. When it is
    // null, handleTransportInterrupt keeps the interrupt as pendingStop instead of dropping it.
    @Volatile
    private var callbackToken: Any? = null
    // Null when the attach had no stream; it is only interrupted and joined, never restarted.
    private var workerThread: Thread? = null
    // Holds the last transport interrupt reason, reported in every snapshot until resetForSession
    // clears it.
    private var stopReason: String? = null
    @Volatile
    private var running = false
    // Session traffic counters, reset together by resetForSession and changed only under the
    // monitor.
    private var outboundPackets = 0L
    private var inboundPackets = 0L
    private var outboundBytes = 0L
    private var inboundBytes = 0L
    private var deliveredPackets = 0L
    private var deliveredBytes = 0L
    private var droppedPackets = 0L
    private var protectedPackets = 0L
    private var protectedBytes = 0L
    private var failedPackets = 0L
    // Blank until startTransport sets it; a blank id makes teardown skip clearSession and release.
    private var sessionId = ""
    @Volatile
    private var packetTransport: Transport = ScaffoldPacketTransport()
    // The reader compares its own stream against this by identity to tell whether it has been
    // replaced.
    @Volatile
    private var tunInput: InputStream? = null
    // Gives each stream-backed attach a fresh nonzero id, so that 0 can mean that no reader
    // exists.
    private var tunnelStreamGeneration = 0L
    // Generation of the stream the reader thread currently owns; 0 means none.
    @Volatile
    private var activeTunnelStreamGeneration = 0L

    // The inbound sink and its generation counter are only changed under the monitor.
    private var inboundSink: InFlightGate? = null
    // Numbers each attach's InFlightGate; it only grows.
    private var inboundGenerationSeq = 0L
    // Generations detached by stop/rebind, kept until their in-flight write drains.
    private val retiredInboundGenerations = mutableListOf<InFlightGate>()
    // publishStatus records the traffic count and time here, and maybeReportStatus asks it whether
    // to emit again.
    private val statsTimer = ProgressThrottle()
    // This is the receiver handed to transport.open; every inbound packet from the transport
    // enters writeInbound through it.
    private val inboundWriter =
        object : PacketReceiver {
            override fun receive(
                sessionId: String,
                packetBuffer: ByteArray,
                length: Int,
            ): PacketTransportResult = writeInbound(sessionId, packetBuffer, length)
        }

    // Unconditional publish; also restarts the throttle window.
    @Synchronized
    private fun publishStatus(transportActive: Boolean? = null) {
        // Recording count and time first means the next throttled emit is measured from this
        // publish.
        statsTimer.remember(trafficCount(), monotonicNowMs.invoke())
        onStatusChanged(statusSnapshot(transportActive))
    }

    // Throttled publish for the per-packet paths: the snapshot is only built when the gate fires.
    private fun maybeReportStatus() {
        // The gate reads the packet total, so publishing depends on traffic and elapsed time
        // rather than on every packet.
        if (statsTimer.shouldEmit(trafficCount(), monotonicNowMs.invoke())) {
            onStatusChanged(statusSnapshot())
        }
    }

    // Detaches everything under the monitor, then closes the stream and sink outside it, so a
    // blocking close cannot hold the lock. It does not join the worker; stop follows it with
    // stopAndJoin. The transport is released here only when stopTransport is set and a session id
    // exists.
    fun shutdown(stopTransport: Boolean = false) {
        val retired =
            synchronized(this) {
                // Clearing running and the stream generation makes the reader's isStreamCurrent
                // checks fail on their next pass.
                running = false
                activeTunnelStreamGeneration = 0L
                pendingConfigId = null
                pendingStop = null
                callbackToken = null
                // The interrupt wakes a reader that is sleeping in backOffAndCheckRunning.
                workerThread?.interrupt()
                val stream = tunInput
                tunInput = null
                val gate = inboundSink
                inboundSink = null
                // Close synchronously so no new write starts against the torn-down tunnel.
                gate?.close()
                // The closed gate stays listed so that stopAndJoin can wait out a write still
                // inside it.
                if (gate != null) {
                    retiredInboundGenerations += gate
                }
                // The resources are returned out of the block so the closes below run without the
                // monitor.
                RetiredDataPlaneResources(stream, gate, packetTransport, sessionId)
            }
        closeQuietly(retired.input)
        closeInboundGeneration(retired.generation)
        if (stopTransport && retired.sessionId.isNotBlank()) {
            retired.transport.release(retired.sessionId)
        }
    }

    // Second startup phase. The same file descriptor becomes both the packet input stream and,
    // through StreamPacketSink, the inbound sink, and it is also the callback token given to
    // onInterrupted.
    @Synchronized
    fun startTunnel(config: TunnelConfig, tunnelInterface: ParcelFileDescriptor): DataPlaneStartResult {
        // Rejecting here avoids opening streams on the descriptor for a session that
        // startTransport did not leave pending.
        if (pendingConfigId != config.sessionId) {
            return DataPlaneStartResult(
                started = false,
                reason = "android_packet_transport_not_ready",
            )
        }
        return startDataPlane(
            config = config,
            stream = FileInputStream(tunnelInterface.fileDescriptor),
            sink = StreamPacketSink(FileOutputStream(tunnelInterface.fileDescriptor)),
            callbackToken = tunnelInterface,
        )
    }

    // shutdown first clears running and detaches the stream and gate; stopAndJoin then waits and
    // collects the counters.
    @Throws(InterruptedException::class)
    fun stop(): GalriLinDataPlaneStats {
        shutdown()
        return stopAndJoin()
    }

    fun getTransportName(): String = packetTransport.name

    fun getTransportDetail(): String = packetTransport.sessionId

    // Waits up to 500 ms for the worker, then clears and releases the transport session. It then
    // waits for retired inbound generations within one further 500 ms budget and returns the
    // counters. It does not clear running itself.
    @Throws(InterruptedException::class)
    fun stopAndJoin(): GalriLinDataPlaneStats {
        val workerToJoin: Thread?
        val activeSessionId: String
        val activeTransport: Transport
        val retiredGenerations: List<InFlightGate>
        // State is copied under the monitor because the waits below must run without it: the
        // reader and inbound writes need the monitor to finish.
        synchronized(this) {
            workerToJoin = workerThread
            activeSessionId = sessionId
            activeTransport = packetTransport
            retiredGenerations = retiredInboundGenerations.toList()
        }
        // join returns after 500 ms even if the reader is still blocked in read.
        workerToJoin?.join(500L)
        // Release the transport before waiting on the inbound sinks so a write
        // parked in the sink can be woken by the teardown.
        if (activeSessionId.isNotBlank()) {
            activeTransport.clearSession(activeSessionId)
            activeTransport.release(activeSessionId)
        }
        // One shared deadline bounds the wait over all retired generations.
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500L)
        // If the first generation takes 450 ms to go idle, the next gets at most about 50 ms, and
        // once the deadline passes the rest are not waited on.
        for (generation in retiredGenerations) {
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0) break
            // coerceAtLeast(1) keeps a sub-millisecond remainder from becoming a zero timeout.
            generation.awaitIdle(TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L))
        }
        return synchronized(this) {
            // The field is cleared only if no newer start installed another worker during the
            // wait.
            if (workerThread === workerToJoin) {
                workerThread = null
            }
            // Only the generations captured earlier are removed; any retired later stay for the
            // next call.
            retiredInboundGenerations.removeAll(retiredGenerations.toSet())
            publishStatus(transportActive = false)
            GalriLinDataPlaneStats(
                sessionId,
                outboundPackets,
                outboundBytes,
                inboundPackets,
                inboundBytes,
                deliveredPackets,
                deliveredBytes,
                droppedPackets,
                protectedPackets,
                protectedBytes,
                failedPackets,
            )
        }
    }

    @Synchronized
    fun getStatus(transportActive: Boolean? = null): DataPlaneStatus {
        return statusSnapshot(transportActive)
    }

    // Builds a status from the current counters; a non-null transportActive overrides running both
    // here and in the transport stats query. It is reached only from synchronized methods, so the
    // fields are read under the monitor.
    private fun statusSnapshot(transportActive: Boolean? = null): DataPlaneStatus {
        return DataPlaneStatus(
            sessionId = sessionId,
            running = transportActive ?: running,
            transportKind = packetTransport.name,
            packetsFromDevice = outboundPackets,
            bytesFromDevice = outboundBytes,
            packetsToDevice = inboundPackets,
            bytesToDevice = inboundBytes,
            packetsDeliveredToTransport = deliveredPackets,
            bytesDeliveredToTransport = deliveredBytes,
            packetsDroppedBeforeTransport = droppedPackets,
            packetsProtectedForServer = protectedPackets,
            bytesProtectedForServer = protectedBytes,
            transportErrors = failedPackets,
            providerKeepalive = packetTransport.currentStats(transportActive ?: running),
            updatedAtMs = System.currentTimeMillis(),
            lastTransportFailure = stopReason,
        )
    }

    // Attaches a stream and sink to the transport prepared by startTransport for the same session.
    private fun startDataPlane(
        config: TunnelConfig,
        stream: InputStream?,
        sink: PacketSink?,
        callbackToken: Any?,
    ): DataPlaneStartResult {
        // Nothing is attached unless a successful startTransport left this session pending.
        if (pendingConfigId != config.sessionId) {
            return DataPlaneStartResult(
                started = false,
                reason = "android_packet_transport_not_ready",
            )
        }
        // An interrupt recorded after the open but before attach cancels the start and consumes
        // the pending session, so a retry needs a new startTransport.
        pendingStop?.let {
            pendingConfigId = null
            pendingStop = null
            return DataPlaneStartResult(
                started = false,
                reason = it.first ?: "",
                retryable = it.second,
            )
        }

        tunInput = stream
        this.callbackToken = callbackToken
        // Each attach gets a new gate bound to this session, and writes compare gates by identity
        // to detect a swap.
        inboundGenerationSeq += 1
        inboundSink = InFlightGate(inboundGenerationSeq, config.sessionId, sink)
        pendingConfigId = null
        pendingStop = null
        running = true
        publishStatus()
        // Only a running packet reader gets a stream generation.
        val tunnelStreamId = if (stream != null) ++tunnelStreamGeneration else 0L
        activeTunnelStreamGeneration = tunnelStreamId
        // The reader keeps sending to the transport captured here even if packetTransport is later
        // replaced.
        val transport = packetTransport
        workerThread =
            stream?.let {
                Thread(
                    { readTunLoop(config.sessionId, it, tunnelStreamId, transport, callbackToken) },
                    "GalriLinDataPlane-${config.sessionId}",
                ).apply { isDaemon = true }
            }
        // The thread starts while this method still holds the monitor, so its first synchronized
        // count waits until startDataPlane returns.
        workerThread?.start()
        return DataPlaneStartResult(started = true)
    }

    // Reads outbound packets from the TUN stream until the stream generation is no longer current.
    private fun readTunLoop(
        sessionId: String,
        stream: InputStream,
        tunnelStreamId: Long,
        transport: Transport,
        callbackToken: Any?,
    ) {
        // A single 32767-byte buffer is reused for every read, so its content is valid only until
        // the next read.
        val packet = ByteArray(32767)
        var consecutiveZeroReads = 0L
        var lastZeroReadWarnMs = 0L
        try {
            // The generation is checked again after the blocking read, because a stop or interrupt
            // can detach the stream while read is blocked.
            while (isStreamCurrent(tunnelStreamId)) {
                val length = stream.read(packet)
                if (!isStreamCurrent(tunnelStreamId)) break
                // End of stream ends the loop quietly, without calling onInterrupted.
                if (length < 0) break
                if (length == 0) {
                    // Zero-byte reads are counted and logged throttled, then backed off.
                    consecutiveZeroReads += 1
                    val nowMs = System.currentTimeMillis()
                    if (shouldLogZeroReads(
                            consecutiveZeroReads,
                            nowMs,
                            lastZeroReadWarnMs,
                        )
                    ) {
                        Log.d(
                            TAG,
                            "TUN outbound zero-byte read session=" +
                                "$sessionId consecutive_zero_reads=" +
                                consecutiveZeroReads,
                        )
                        lastZeroReadWarnMs = nowMs
                    }
                    // A stop during the back-off or an interrupted sleep ends the loop.
                    if (!backOffAndCheckRunning(consecutiveZeroReads)) break
                    continue
                }
                consecutiveZeroReads = 0L
                // A count of 0 means this reader no longer owns the running session, so the packet
                // is not sent.
                val outboundPacketCount = countOutboundPacket(sessionId, stream, tunnelStreamId, length)
                if (outboundPacketCount == 0L) break
                if (TunnelSupport.isLogMilestone(outboundPacketCount)) {
                    Log.d(
                        TAG,
                        "TUN outbound packet session=$sessionId " +
                            "packet=$outboundPacketCount ${TunnelSupport.describePacket(packet, length)}",
                    )
                }
                // false means the session was detached during the send or the result could not be
                // applied.
                if (!deliverPacket(sessionId, stream, tunnelStreamId, transport, packet, length)) break
            }
        } catch (error: IOException) {
            // The failure is reported only if this reader still owns the running session, so an
            // error caused by shutdown or a replaced stream is ignored.
            val current =
                synchronized(this) {
                    running && activeTunnelStreamGeneration == tunnelStreamId &&
                        this.sessionId == sessionId && tunInput === stream
                }
            if (current) {
                Log.w(
                    TAG,
                    "TUN packet loop interrupted for session $sessionId",
                    error,
                )
                onInterrupted(
                    sessionId,
                    "android_tun_read_failed",
                    true,
                    callbackToken,
                )
            }
        } finally {
            // State is cleared only if no newer attach took over, so a late exit of an old reader
            // cannot stop a new session.
            synchronized(this) {
                if (activeTunnelStreamGeneration == tunnelStreamId && tunInput === stream) {
                    running = false
                    activeTunnelStreamGeneration = 0L
                    tunInput = null
                    publishStatus(transportActive = false)
                }
            }
            // The stream is closed on every exit; an IOException from closing it a second time
            // after shutdown is swallowed.
            try {
                stream.close()
            } catch (_: IOException) {
            }
        }
    }

    private fun closeQuietly(stream: InputStream?) {
        try {
            stream?.close()
        } catch (_: IOException) {
        }
    }

    // A gate with a null sink is skipped, and IOException from close is ignored.
    private fun closeInboundGeneration(generation: InFlightGate?) {
        if (generation != null) {
            try {
                generation.sink?.close(generation.sessionId)
            } catch (_: IOException) {
            }
        }
    }

    // Reads only the two volatile fields without the lock. It can pass just before a stop, so
    // counting and result application check again under the monitor.
    private fun isStreamCurrent(tunnelStreamId: Long): Boolean {
        return running && activeTunnelStreamGeneration == tunnelStreamId
    }

    @Synchronized
    private fun countOutboundPacket(
        sessionId: String,
        stream: InputStream,
        tunnelStreamId: Long,
        length: Int,
    ): Long {
        // Rechecks generation, session and stream identity under the monitor, so nothing is
        // counted for a detached reader.
        if (!running || activeTunnelStreamGeneration != tunnelStreamId) return 0L
        if (sessionId != this.sessionId || tunInput !== stream) return 0L
        outboundPackets += 1
        val packetCount = outboundPackets
        outboundBytes += length.toLong()
        return packetCount
    }

    // The send runs without the monitor so a slow transport does not block writeInbound, status
    // queries or shutdown. A RuntimeException becomes a FAILED outcome and is logged only for a
    // current stream. The method returns false when the reader should stop.
    private fun deliverPacket(
        sessionId: String,
        stream: InputStream,
        tunnelStreamId: Long,
        transport: Transport,
        packet: ByteArray,
        length: Int,
    ): Boolean {
        // The transport send runs outside the monitor.
        if (!isStreamCurrent(tunnelStreamId)) return false
        val outcome =
            try {
                transport.send(sessionId, packet, length)
            } catch (error: RuntimeException) {
                if (isStreamCurrent(tunnelStreamId)) {
                    Log.w(
                        TAG,
                        "packet transport failed for session $sessionId",
                        error,
                    )
                }
                PacketTransportResult(Disposition.FAILED, reason = "android_packet_transport_failed")
            }
        return applyTransportResult(sessionId, stream, tunnelStreamId, outcome, length)
    }

    // For example, the 3rd zero read sleeps 15 ms, and the 50th and later sleep 250 ms. An
    // interrupt restores the interrupt flag and ends the loop.
    private fun backOffAndCheckRunning(consecutiveZeroReads: Long): Boolean {
        // Graduated backoff: 5ms per consecutive zero read, capped at 250ms.
        val backoffMs = min(250L, min(consecutiveZeroReads, 50L) * 5L)
        try {
            Thread.sleep(backoffMs)
            return running
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        }
    }

    // Logs once 100 zero reads in a row are reached, then at most once a minute.
    private fun shouldLogZeroReads(consecutiveZeroReads: Long, nowMs: Long, lastWarnMs: Long): Boolean {
        // lastWarnMs 0 means no warning yet, so the 100th zero read in a row logs at once.
        // lastWarnMs is not reset by a nonzero read, so a later run also waits out the minute.
        return consecutiveZeroReads >= 100L && (lastWarnMs <= 0L || nowMs - lastWarnMs >= 60000L)
    }

    // Runs from the interrupt callback built in startTransport and ignores interrupts for a
    // replaced transport or another session. Before a tunnel attaches it only records pendingStop.
    // While running it stops the reader, records stopReason and publishes, then calls
    // onInterrupted outside the monitor.
    private fun handleTransportInterrupt(
        sessionId: String,
        transport: Transport,
        reason: String,
        retryable: Boolean,
    ) {
        val callback: Any?
        synchronized(this) {
            if (sessionId != this.sessionId || packetTransport !== transport) return
            if (!running) {
                // Keep the reason for a startup that has not attached a tunnel yet.
                if (callbackToken == null) {
                    pendingStop = reason to retryable
                }
                return
            }
            running = false
            stopReason = reason
            activeTunnelStreamGeneration = 0L
            workerThread?.interrupt()
            publishStatus(transportActive = false)
            // Without a token there is no one to notify, so the method returns after stopping.
            callback = callbackToken ?: return
        }
        onInterrupted(sessionId, reason, retryable, callback)
    }

    // The gate is acquired under the monitor and the sink write runs outside it. Counting happens
    // only if the same gate is still attached afterwards, so a packet written as a stop detaches
    // the gate is reported DROPPED. The finally block releases every gate acquired here.
    fun writeInbound(
        sessionId: String,
        packetBuffer: ByteArray,
        length: Int,
    ): PacketTransportResult {
        val generation: InFlightGate
        synchronized(this) {
            // A post-stop / wrong-session / oversize arrival is dropped, not failed.
            if (!running || sessionId != this.sessionId || length <= 0 || length > packetBuffer.size) {
                return PacketTransportResult(Disposition.DROPPED, reason = "android_tun_inbound_not_ready")
            }
            val currentSink = inboundSink
            // A failed tryAcquire, for example on a gate that shutdown has closed, is reported the
            // same way as a missing sink.
            if (currentSink == null || currentSink.sessionId != sessionId || !currentSink.tryAcquire()) {
                return PacketTransportResult(Disposition.DROPPED, reason = "android_tun_inbound_sink_missing")
            }
            generation = currentSink
        }
        return try {
            generation.sink!!.write(sessionId, packetBuffer, length)
            // Only count the packet if the same generation is still attached after the write.
            val packetCount =
                synchronized(this) {
                    if (running && inboundSink === generation && this.sessionId == generation.sessionId) {
                        markInbound(length)
                    } else {
                        null
                    }
                }
            if (packetCount == null) {
                return PacketTransportResult(Disposition.DROPPED, reason = "android_tun_inbound_stopped")
            }
            if (TunnelSupport.isLogMilestone(packetCount)) {
                Log.d(
                    TAG,
                    "TUN inbound packet session=$sessionId packet=$packetCount " +
                        TunnelSupport.describePacket(packetBuffer, length),
                )
            }
            PacketTransportResult(Disposition.DELIVERED)
        } catch (error: IOException) {
            // A write failure counts as FAILED only for the still-attached generation. A write
            // broken by teardown closing the sink is reported as DROPPED.
            val failureCounted =
                synchronized(this) {
                    if (running && inboundSink === generation && this.sessionId == generation.sessionId) {
                        markFailure()
                        true
                    } else {
                        false
                    }
                }
            if (failureCounted) {
                Log.w(
                    TAG,
                    "TUN inbound write failed for session $sessionId",
                    error,
                )
                PacketTransportResult(Disposition.FAILED, reason = "android_tun_write_failed")
            } else {
                // The write unwound against a swapped or stopped generation.
                PacketTransportResult(Disposition.DROPPED, reason = "android_tun_inbound_stopped")
            }
        } finally {
            generation.release()
        }
    }

    /**
     * Sets up the packet transport for [config] on [network] without attaching a TUN
     * interface. On success the transport stays set up with `running = false`, and
     * [startTunnel] can attach the tunnel for the same session.
     */
    @Throws(InterruptedException::class, SocketException::class)
    fun startTransport(
        config: TunnelConfig,
        network: Network?,
        beforeOpen: (Transport) -> Unit,
    ): DataPlaneStartResult {
        // Tears down and joins any previous session first, which can throw InterruptedException.
        stop()
        // The callback is created before the factory returns, so the holder lets it find the
        // transport; callbacks fired before set are ignored.
        val transportHolder = AtomicReference<Transport?>()
        val transport =
            packetTransportFactory(config, network) { reason, retryable ->
                val currentTransport = transportHolder.get()
                if (currentTransport != null) {
                    handleTransportInterrupt(
                        sessionId = config.sessionId,
                        transport = currentTransport,
                        reason = reason,
                        retryable = retryable,
                    )
                }
            }
        transportHolder.set(transport)
        // The transport is installed before the open. An interrupt during the open therefore
        // matches session and transport and, with running false and no token, lands in
        // pendingStop.
        synchronized(this) {
            resetForSession(config.sessionId)
            pendingStop = null
            packetTransport = transport
        }
        // beforeOpen runs without the monitor, before open is called.
        beforeOpen(transport)
        val result =
            try {
                // Only RuntimeException becomes a failure result; SocketException and others
                // propagate to the caller.
                transport.open(config.sessionId, inboundWriter)
            } catch (error: RuntimeException) {
                Log.e(TAG, "Packet transport startup failed exception=${error.javaClass.name}")
                PacketTransportStartupResult.failure("android_packet_transport_start_failed")
            }
        return synchronized(this) {
            // An interrupt that arrived during the open wins over the open result.
            val stopDuringOpen = pendingStop
            // The open is also rejected if another startTransport replaced packetTransport while
            // it ran.
            if (packetTransport !== transport || !result.ready || stopDuringOpen != null) {
                transport.clearSession(config.sessionId)
                transport.release(config.sessionId)
                // Only detach the transport if no newer one has replaced it meanwhile.
                if (packetTransport === transport) {
                    packetTransport = ScaffoldPacketTransport()
                    pendingConfigId = null
                    pendingStop = null
                    running = false
                    publishStatus(transportActive = false)
                }
                // A pending interrupt's reason and retry flag take priority over the open
                // result's.
                DataPlaneStartResult(
                    started = false,
                    reason = stopDuringOpen?.first ?: result.reason,
                    retryable = stopDuringOpen?.second ?: result.retryable,
                )
            } else {
                // startTunnel accepts only this session.
                pendingConfigId = config.sessionId
                // No tunnel is attached yet; startTunnel flips running once a real fd is attached.
                running = false
                publishStatus(transportActive = false)
                DataPlaneStartResult(started = true)
            }
        }
    }

    // Called under the monitor; remember(0, now) restarts the throttle to match the cleared
    // counters.
    private fun resetForSession(sessionId: String) {
        this.sessionId = sessionId
        stopReason = null
        outboundPackets = 0L
        inboundPackets = 0L
        outboundBytes = 0L
        inboundBytes = 0L
        deliveredPackets = 0L
        deliveredBytes = 0L
        droppedPackets = 0L
        protectedPackets = 0L
        protectedBytes = 0L
        failedPackets = 0L
        statsTimer.remember(0L, monotonicNowMs.invoke())
    }

    private fun trafficCount(): Long = inboundPackets + outboundPackets

    // Returns the new inbound count, which writeInbound uses for milestone logging.
    @Synchronized
    private fun markInbound(length: Int): Long {
        inboundPackets += 1
        inboundBytes += length.toLong()
        maybeReportStatus()
        return inboundPackets
    }

    // Failures publish immediately instead of through the throttle.
    @Synchronized
    private fun markFailure() {
        failedPackets += 1
        publishStatus()
    }

    // Applies the outcome only while the reader still owns the running session, and returns false
    // otherwise so the loop ends.
    @Synchronized
    private fun applyTransportResult(
        sessionId: String,
        stream: InputStream,
        tunnelStreamId: Long,
        result: PacketTransportResult,
        length: Int,
    ): Boolean {
        if (!running || activeTunnelStreamGeneration != tunnelStreamId) return false
        if (sessionId != this.sessionId || tunInput !== stream) return false
        when (result.disposition) {
            Disposition.DELIVERED -> {
                deliveredPackets += 1
                // A bytesDelivered of 0 or less falls back to the read length: for a 1400-byte
                // packet, 1452 adds 1452, while 0 adds 1400.
                deliveredBytes += result.bytesDelivered.takeIf { it > 0 }?.toLong() ?: length.toLong()
                if (result.protectedForServer) protectedPackets += 1
                if (result.protectedBytes > 0) protectedBytes += result.protectedBytes.toLong()
            }
            Disposition.DROPPED -> droppedPackets += 1
            Disposition.FAILED -> failedPackets += 1
        }
        maybeReportStatus()
        return true
    }

    private companion object {
        const val TAG = "GalriLinDataPlane"
    }
}
