/*
 * Carries tunnel packets over one connected UDP socket. For the "server_data_plane_v0" protocol,
 * each packet becomes a ChaCha20-Poly1305 frame keyed per direction and per key phase; other
 * protocols send raw datagrams. open creates the socket, runs a two-step rebind handshake when an
 * authorization deadline is set, and then starts receiver, authorization-renewal and keepalive
 * threads. send and the receiver share key caches and replay windows, and sendLock serializes
 * every socket write. A keepalive probe proposes the next key phase, and the server's echo of that
 * phase rotates it, with the old phase kept usable for a 30-second grace period. release sets
 * closed, tries to send a close frame, stops the threads, closes the socket and clears key state.
 */
package com.galrilin.app

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.util.encoders.Base64

/**
 * An authorizationDeadlineNanos of 0 turns off the handshake, renewal and every expiry check. Any
 * other value is a SystemClock.elapsedRealtimeNanos deadline. A missing or out-of-range socket
 * setting makes openSocket return null, so send and open report not-ready. socketProtector runs on
 * the unbound socket before connect, and returning false aborts the open. onTerminalFailure
 * receives true from keepalive failures and false from authorization expiry or denial.
 */
class DataPlaneUdpTransport @JvmOverloads constructor(
    private val dataPlaneSessionId: String,
    private val remoteHost: String?,
    private val remotePort: Int?,
    private val receiveBufferSize: Int?,
    private val socketTimeoutMs: Int?,
    private val dataPlaneProtocol: String,
    private val dataPlaneUserId: String,
    private val dataPlaneDeviceId: String,
    private val dataPlaneDeviceCredentialId: String,
    private val clientNonce: Long,
    private val serverNonce: Long,
    initialKeyPhase: Int,
    private val transformProfile: Int,
    private val handshakeProfile: Int,
    private val trafficKeySchedule: Int,
    private val dataPlaneForwardSecretSharedSecret: String,
    private val dataPlaneForwardSecretTranscriptHash: String,
    private val authorizationDeadlineNanos: Long = 0L,
    private val socketProtector: (DatagramSocket) -> Boolean,
    private val onTerminalFailure: (String, Boolean) -> Unit = { _, _ -> },
    private val mainThreadDetector: () -> Boolean = { isMainThread() }
) : BaseUdpTransport() {
    override val name: String = "udp_dev"

    // Written into every outgoing frame and into both AAD buffers; decryptFrame requires the
    // incoming session bytes to match these exactly.
    private val sessionIdBytes = dataPlaneSessionId.toByteArray(Charsets.UTF_8)
    // Used only by send while it holds sendLock; receiveLoop builds its own cipher, so the two
    // threads never share cipher state.
    private val aeadCipher = ChaCha20Poly1305()
    // Holds a 4-byte key phase followed by an 8-byte sequence; rewritten by writeNonce before each
    // encryption.
    private val sendNonce = ByteArray(12)
    // Built once with the label and session id; writeNonce rewrites only its last 10 bytes (phase
    // and sequence) for each frame.
    private val sendAad = buildAad()
    // Sized for the largest frame encryptFrame accepts. With a 32,767-byte payload: 8 header + 2
    // length + session + 2 phase + 8 sequence + 32,767 + 16 tag = session size + 32,803.
    private val sendBuffer = ByteArray(sessionIdBytes.size + 32803)
    // Reused by every encrypted send; send sets its length to the frame length before sending.
    private val sendPacket = DatagramPacket(sendBuffer, sendBuffer.size)
    // Kept separate from sendNonce and sendAad because decryption runs on the receiver thread
    // while sends run elsewhere.
    private val receiveNonce = ByteArray(12)
    private val receiveAad = buildAad()
    // Guards keepaliveCounter and all keepalive statistics; recordFailure expects its callers to
    // hold this lock.
    private val keepaliveLock = Object()
    // Counts consecutive keepalive failures. A matched ack resets it; when its recordFailure
    // returns true, onTerminalFailure is called with true.
    private val failureTracker = FailureTracker()
    // Keys for each key phase are derived at most once per map entry. isKeyPhaseUsable removes a
    // phase's keys once its grace period has passed.
    private val uplinkKeyCache = ConcurrentHashMap<Int, KeyParameter>()
    private val downlinkKeyCache = ConcurrentHashMap<Int, KeyParameter>()
    // Starts at 0, so the first data frame carries sequence 1. It also feeds the packet count that
    // decides when a new key phase is proposed.
    private val packetSequence = AtomicLong(0L)
    // Held around each socket send, so that frames from send, keepalive, authorization and close
    // never interleave with a closing release.
    private val sendLock = Object()
    // Guards the pending authorization request. Its wait and notifyAll let renewal sleeps end
    // early when a grant arrives, the transport terminates or release runs.
    private val stateMonitor = Object()

    // Null until openSocket succeeds. release closes it and sets it back to null.
    @Volatile private var socket: DatagramSocket? = null
    private var receiverThread: Thread? = null
    private var keepaliveThread: Thread? = null
    // Set only when an authorization deadline exists; release interrupts it.
    @Volatile private var authorizationThread: Thread? = null
    @Volatile private var keepaliveRunning = false

    // Incremented before each use, so the first authorization request id is 2; 0 is reserved to
    // mean that no request is pending.
    private var requestCounter = 1L

    // The current authorization expiry. A grant extends it, and terminate pulls it back to the
    // present moment so later checks fail.
    @Volatile private var expiryNanos = authorizationDeadlineNanos
    // Non-zero while a renewal request awaits its response. Clearing it ends the retry loop in
    // runAuthorization.
    @Volatile private var pendingRequestId = 0L
    private var pendingRequestKeyPhase = 0
    private var pendingRequestStartNanos = 0L
    // Set once by release and never cleared, so a released transport cannot reopen its socket.
    @Volatile private var closed = false
    private var terminalFailureReported = false
    // Once true, currentWindowFor returns no window, so every inbound frame is rejected after
    // release.
    @Volatile private var keysCleared = false
    // The phase used for outgoing data frames. It changes only in rotateKeyPhase, after the server
    // echoes a proposed phase.
    @Volatile private var keyPhase = initialKeyPhase
    // The phase that currentWindow belongs to. The lock-free fast path in currentWindowFor uses
    // currentWindow only when this equals keyPhase.
    private var windowPhase = initialKeyPhase
    private var currentWindow = ReplayWindow(64)
    // With previousKeyDeadlineMillis, keeps the prior phase's frames accepted for 30 seconds after
    // a rotation.
    private var previousKeyPhase: Int? = null
    private var previousKeyDeadlineMillis = 0L
    // Holds the replay window of the phase before the latest rotation, so late frames from the old
    // phase are still checked for replays during the grace period.
    private var retiredPhase: Int? = null
    private var retiredWindow: ReplayWindow? = null
    private var keepaliveCounter = 0L
    private var pendingKeepaliveCounter = 0L
    private var pendingKeepaliveSentMillis = 0L
    private var keepaliveSentCount = 0L
    private var keepaliveAckCount = 0L
    private var keepaliveFailureCount = 0L
    private var lastKeepaliveSentAt = 0L
    private var lastKeepaliveAckAt = 0L
    private var lastFailureAt = 0L
    private var keepaliveLatencyMillis = 0L
    private var lastAckCounter = 0L
    private var lastAckPayloadTime = 0L
    private var lastFailureReason = ""
    // Wall-clock time of the last rotation. Together with rotationPacketMark, it decides when
    // currentKeyPhaseForSend proposes the next phase.
    private var keyPhaseSinceMillis = System.currentTimeMillis()
    private var rotationPacketMark = 0L
    // The phase carried by the last keepalive probe; an ack must echo this exact value before a
    // rotation happens.
    private var lastKeepalivePhase = initialKeyPhase
    // These counters are written only by the receiver thread and are used only for logging.
    private var receivedPacketCount = 0L
    private var receivedByteCount = 0L
    private var decodeFailureCount = 0L
    private var deliveredPacketCount = 0L

    // The current phase is always usable. The previous phase is usable until its 30-second
    // deadline. The first call after that deadline drops the previous phase's cached keys and
    // retired window and clears previousKeyPhase, so later calls fall to false.
    @Synchronized
    private fun isKeyPhaseUsable(candidatePhase: Int): Boolean = when {
        candidatePhase == keyPhase -> true
        previousKeyPhase == candidatePhase && System.currentTimeMillis() < previousKeyDeadlineMillis -> true
        // Runs whenever a previous phase exists but is expired, even if the candidate is a
        // different phase, so any inbound frame after the deadline triggers the cleanup.
        previousKeyPhase != null && System.currentTimeMillis() >= previousKeyDeadlineMillis -> { previousKeyPhase?.let { phase -> uplinkKeyCache.remove(phase); downlinkKeyCache.remove(phase); if (retiredPhase == phase) { retiredPhase = null; retiredWindow = null } }; previousKeyPhase = null; false }
        else -> false
    }

    // Called only after a frame authenticates, so a forged frame never advances the window.
    private fun acceptInboundSequence(candidatePhase: Int, sequence: Long): Boolean = currentWindowFor(candidatePhase)?.accept(sequence) == true

    // Checked before decryption so that replays are dropped without AEAD work; it must not change
    // window state.
    private fun wouldAcceptSequence(candidatePhase: Int, sequence: Long): Boolean = currentWindowFor(candidatePhase)?.wouldAccept(sequence) == true

    // Returns a window only for the retired phase while it is inside its grace period. Any other
    // non-current phase gets null, which rejects the frame.
    @Synchronized
    private fun lookupWindow(candidatePhase: Int): ReplayWindow? {
        if (keysCleared) return null
        if (!isKeyPhaseUsable(candidatePhase)) return null
        return if (candidatePhase == retiredPhase) retiredWindow else null
    }

    // Reads keyPhase and windowPhase without a lock for the common case. A mismatch, such as
    // during a rotation, falls through to the synchronized lookup.
    private fun currentWindowFor(candidatePhase: Int): ReplayWindow? =
        if (keysCleared) null
        else if (candidatePhase == keyPhase && candidatePhase == windowPhase) currentWindow else lookupWindow(candidatePhase)

    // Only disables window lookups; cached keys remain in the maps.
    private fun clearKeys() {
        keysCleared = true; retiredPhase = null; retiredWindow = null
    }
    // Each key is cached by phase. For example, phase 3 is derived once with deriveClientKey and
    // reused for every later frame in phase 3.
    private fun getUplinkKey(phase: Int): KeyParameter = uplinkKeyCache.computeIfAbsent(phase) { KeyParameter(deriveClientKey(dataPlaneSessionId, it)) }

    private fun getDownlinkKey(phase: Int): KeyParameter = downlinkKeyCache.computeIfAbsent(phase) { KeyParameter(deriveDownlinkKey(dataPlaneSessionId, it)) }

    // Does nothing when the phase is unchanged, so a repeated ack for the same phase keeps the
    // current window and grace deadline. Otherwise, the current window becomes the retired one, a
    // fresh window starts for the new phase, and the packet mark is reset for the next rotation
    // check.
    private fun rotateKeyPhase(nextKeyPhase: Int) = synchronized(this) {
        if (nextKeyPhase != keyPhase) {
            val now = System.currentTimeMillis()
            previousKeyPhase = keyPhase
            previousKeyDeadlineMillis = now + 30_000L
            retiredPhase = windowPhase
            retiredWindow = currentWindow
            windowPhase = nextKeyPhase
            currentWindow = ReplayWindow(64)
            keyPhase = nextKeyPhase
            keyPhaseSinceMillis = now
            rotationPacketMark = packetSequence.get()
        }
    }

    // Returns the plaintext length, or -1 for any rejection. Layout: byte 0 = 1, byte 1 = 8, u16
    // envelope length, two zero u16 fields, u16 session length, session bytes, u16 phase, u64
    // sequence, ciphertext with a 16-byte tag. Any bytes written to output by a rejected frame are
    // zeroed.
    fun decryptFrame(
        expectedSessionId: String,
        frame: ByteArray,
        frameLength: Int,
        output: ByteArray,
        cipher: ChaCha20Poly1305
    ): Int {
        // 20 bytes is the smallest frame with a one-byte session id and an empty ciphertext; the
        // range check also keeps every later read inside frame.
        if (frameLength !in 20..frame.size || frame[0] != 1.toByte() || frame[1] != 8.toByte()) return -1
        val payloadLength = readU16(frame, 2)
        // The envelope length must account for the whole frame after the 8-byte header. For
        // example, a 144-byte frame needs an envelope length of 136.
        if (readU16(frame, 4) != 0 || readU16(frame, 6) != 0 || payloadLength + 8 != frameLength || payloadLength < 12 || readU16(frame, 8) <= 0) return -1
        val packetSessionLength = readU16(frame, 8)
        // With an 8-byte session id, the phase is at offset 18, the sequence at 20 and the
        // ciphertext at 28. A 144-byte frame then has 116 ciphertext bytes and 100 plaintext
        // bytes.
        if (packetSessionLength + 20 > frameLength || expectedSessionId != dataPlaneSessionId || packetSessionLength != sessionIdBytes.size || !matchesPrefix(frame, 10, sessionIdBytes)) return -1
        val packetKeyPhase = readU16(frame, 10 + packetSessionLength)
        val sequence = readU64(frame, 10 + packetSessionLength + 2)
        val ciphertextOffset = 10 + packetSessionLength + 10
        val ciphertextLength = frameLength - ciphertextOffset
        val plaintextLength = ciphertextLength - 16
        if (plaintextLength < 0 || plaintextLength > output.size) return -1
        // The cheap replay check comes first; the sequence is committed only after the tag
        // verifies.
        if (!wouldAcceptSequence(packetKeyPhase, sequence)) { output.fill(0, 0, plaintextLength); return -1 }
        return try {
            writeNonce(receiveNonce, receiveAad, packetKeyPhase, sequence)
            // The key and nonce come from the frame's own phase, so frames from a retired phase
            // that is still in grace decrypt with that phase's downlink key.
            cipher.init(false, ParametersWithIV(getDownlinkKey(packetKeyPhase), receiveNonce))
            cipher.processAADBytes(receiveAad, 0, receiveAad.size)
            val offset = cipher.processBytes(frame, ciphertextOffset, ciphertextLength, output, 0)
            val plaintextResult = offset + cipher.doFinal(output, offset)
            // The window is updated only after authentication, so a valid tag on a sequence
            // already taken by a concurrent frame is still rejected.
            if (plaintextResult != plaintextLength || !acceptInboundSequence(packetKeyPhase, sequence)) {
                output.fill(0, 0, plaintextLength); -1
            } else plaintextResult
        } catch (_: RuntimeException) {
            // doFinal throws when the tag fails; clearing output keeps unauthenticated plaintext
            // from lingering in the shared buffer.
            output.fill(0, 0, plaintextLength.coerceIn(0, output.size)); -1
        } catch (_: Exception) {
            output.fill(0, 0, plaintextLength.coerceIn(0, output.size)); -1
        }
    }

    // Returns the number of bytes written to output. The frame's phase is read once, and the
    // sequence is taken before writing, so the header, nonce and AAD all agree. Invalid identity,
    // length or buffer sizes throw, and send reports the exception message as the failure reason.
    fun encryptFrame(
        sessionId: String,
        packetBuffer: ByteArray,
        payloadLength: Int,
        output: ByteArray,
        cipher: ChaCha20Poly1305
    ): Int {
        if (sessionId.isBlank() || dataPlaneUserId.isBlank() || dataPlaneDeviceId.isBlank()) {
            throw IllegalStateException("server data-plane v0 requires session bootstrap identity")
        }
        check(sessionId == dataPlaneSessionId) { "server data-plane session id mismatch" }
        require(payloadLength > 0 && payloadLength <= packetBuffer.size && payloadLength <= 0x7FFF) { "server data-plane packet length is invalid" }
        check(sessionIdBytes.isNotEmpty() && sessionIdBytes.size <= 0xFFFF) { "server data-plane session id length is invalid" }
        val ciphertextLength = payloadLength + 16
        // For a 100-byte payload and an 8-byte session id: 2 + 8 + 2 + 8 + 116 = 136, giving a
        // 144-byte frame.
        val envelopeLength = 2 + sessionIdBytes.size + 2 + 8 + ciphertextLength
        check(envelopeLength <= 0xFFFF) { "server data-plane envelope exceeds frame payload limit" }
        val frameLength = 8 + envelopeLength
        require(frameLength <= output.size) { "server data-plane output buffer is too small" }
        // Captured once, so a rotation during encryption cannot make the header phase differ from
        // the key and nonce.
        val keyPhase = this.keyPhase
        val sequence = nextPacketSequence()

        output[0] = 1
        output[1] = 8
        writeU16(output, 2, envelopeLength)
        // These two zero fields are what decryptFrame requires on inbound data frames.
        writeU16(output, 4, 0)
        writeU16(output, 6, 0)
        writeU16(output, 8, sessionIdBytes.size)
        sessionIdBytes.copyInto(output, 10)
        writeU16(output, 10 + sessionIdBytes.size, keyPhase)
        writeU64(output, 12 + sessionIdBytes.size, sequence)

        // The same phase and sequence go into the nonce and the AAD; the receiver rebuilds both
        // from the frame header.
        writeNonce(sendNonce, sendAad, keyPhase, sequence)
        cipher.init(true, ParametersWithIV(getUplinkKey(keyPhase), sendNonce))
        cipher.processAADBytes(sendAad, 0, sendAad.size)
        // Equals 8 + 2 + session + 2 + 8, which places the ciphertext right after the sequence.
        val ciphertextOffset = 20 + sessionIdBytes.size
        val offset = cipher.processBytes(packetBuffer, 0, payloadLength, output, ciphertextOffset)
        val written = offset + cipher.doFinal(output, ciphertextOffset + offset)
        check(written == ciphertextLength) { "server data-plane protected payload length mismatch" }
        return frameLength
    }

    // Shared across all sends, so each frame gets a distinct sequence under a given uplink key
    // unless the counter wraps.
    private fun nextPacketSequence(): Long = packetSequence.incrementAndGet()

    // Wraps from Long.MAX_VALUE back to 1, skipping 0, because a pending counter of 0 means that
    // no probe is outstanding.
    private fun nextKeepaliveCounter(): Long = synchronized(keepaliveLock) {
        val current = keepaliveCounter
        keepaliveCounter = if (current == Long.MAX_VALUE) 1L else current + 1L
        keepaliveCounter
    }

    // Returns the existing socket if one is open. Otherwise, each setting must be present and in
    // range: a non-blank host, a port from 1 to 65535, a positive buffer size and a non-negative
    // timeout. Any missing or failing step yields null rather than an exception.
    @Synchronized
    private fun openSocket(): DatagramSocket? {
        if (closed) return null
        socket?.let { return it }
        val host = remoteHost?.takeIf { it.isNotBlank() } ?: return null
        val port = remotePort?.takeIf { it in 1..65535 } ?: return null
        val bufferSize = receiveBufferSize?.takeIf { it > 0 } ?: return null
        val timeoutMs = socketTimeoutMs?.takeIf { it >= 0 } ?: return null
        return try {
            // The unbound socket lets socketProtector act before any traffic. The connect call
            // then fixes the peer, so each send and receive goes to and comes from that address
            // only.
            DatagramSocket(null).apply {
                if (!socketProtector(this)) {
                    close(); return null
                }; soTimeout = timeoutMs; receiveBufferSize = bufferSize; connect(InetSocketAddress(host, port))
            }.also { socket = it }
        } catch (_: IOException) {
            null
        }
    }

    // Layout: label, u16 session length, session bytes, then 10 bytes for phase and sequence that
    // writeNonce fills in later.
    private fun buildAad(): ByteArray = ByteArray(DATA_LABEL.size + 2 + sessionIdBytes.size + 10).also {
        DATA_LABEL.copyInto(it); writeU16(it, DATA_LABEL.size, sessionIdBytes.size); sessionIdBytes.copyInto(it, DATA_LABEL.size + 2)
    }

    // Fills the nonce and stamps key phase and sequence into the tail of the associated data.
    private fun writeNonce(output: ByteArray, aad: ByteArray, keyPhase: Int, sequence: Long) {
        // The nonce holds a 4-byte phase and an 8-byte sequence. The AAD tail repeats them as a
        // u16 and a u64, so a frame whose header phase or sequence was changed fails
        // authentication.
        writeU32(output, 0, keyPhase); writeU64(output, 4, sequence); val offset = DATA_LABEL.size + 2 + sessionIdBytes.size
        writeU16(aad, offset, keyPhase); writeU64(aad, offset + 2, sequence)
    }
    // These helpers are big-endian. writeU16 keeps only the low 16 bits, so a phase above 0xFFFF
    // would be truncated.
    private fun writeU16(target: ByteArray, offset: Int, value: Int) { target[offset] = (value ushr 8).toByte(); target[offset + 1] = value.toByte() }
    private fun writeU32(target: ByteArray, offset: Int, value: Int) { target[offset] = (value ushr 24).toByte(); target[offset + 1] = (value ushr 16).toByte(); target[offset + 2] = (value ushr 8).toByte(); target[offset + 3] = value.toByte() }
    private fun writeU64(target: ByteArray, offset: Int, value: Long) { repeat(8) { target[offset + it] = (value ushr (56 - it * 8)).toByte() } }
    private fun readU16(input: ByteArray, offset: Int): Int = ((input[offset].toInt() and 0xFF) shl 8) or (input[offset + 1].toInt() and 0xFF)
    // Folds eight bytes, most significant first, into a Long.
    private fun readU64(input: ByteArray, offset: Int): Long = (0 until 8).fold(0L) { value, index -> (value shl 8) or (input[offset + index].toLong() and 0xFF) }
    // Also fails when the prefix would run past the end of input, so callers need no separate
    // bounds check.
    private fun matchesPrefix(input: ByteArray, offset: Int, prefix: ByteArray): Boolean = offset >= 0 && offset + prefix.size <= input.size && prefix.indices.all { input[offset + it] == prefix[it] }
    private fun deriveClientKey(sessionId: String, keyPhase: Int): ByteArray = deriveKeyForMode(sessionId, keyPhase, "rapido c2s data traffic key v1", "rapido production c2s data traffic key v1", "client-to-server")
    private fun deriveDownlinkKey(sessionId: String, keyPhase: Int): ByteArray = deriveKeyForMode(sessionId, keyPhase, "rapido s2c data traffic key v1", "rapido production s2c data traffic key v1", "server-to-client")

    // Schedule 2 uses the forward-secret shared secret, schedule 1 mixes the credential id and
    // profiles into the context, and every other value uses the bootstrap context.
    private fun deriveKeyForMode(sessionId: String, keyPhase: Int, bootstrapLabel: String, productionLabel: String, direction: String): ByteArray = when (trafficKeySchedule) {
        2 -> deriveModeTwoKey(sessionId, keyPhase, direction)
        1 -> deriveModeOneKey(sessionId, keyPhase, productionLabel)
        else -> deriveBootstrapKey(sessionId, keyPhase, bootstrapLabel)
    }

    // An HMAC extract-then-expand: a fixed salt keyed over the identity context gives a PRK, and
    // one expand block of label plus 0x01 gives a 32-byte key.
    private fun deriveBootstrapKey(sessionId: String, keyPhase: Int, label: String): ByteArray {
        val context = PacketWriter().writeString(sessionId).writeString(dataPlaneUserId).writeString(dataPlaneDeviceId).writeLong(clientNonce).writeLong(serverNonce).writeShort(keyPhase).toByteArray()
        val prk = hmacSha256("rapido-v0-bootstrap-data-plane".toByteArray(Charsets.UTF_8), context)
        return hmacSha256(prk, label.toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))
    }

    // Differs from the bootstrap context by also binding the credential id and the three profile
    // bytes, so a change to any of them gives a different key.
    private fun deriveModeOneKey(sessionId: String, keyPhase: Int, label: String): ByteArray {
        val context = PacketWriter().writeString(sessionId).writeString(dataPlaneUserId).writeString(dataPlaneDeviceId).writeString(dataPlaneDeviceCredentialId).writeLong(clientNonce).writeLong(serverNonce).writeShort(keyPhase).writeByte(transformProfile).writeByte(handshakeProfile).writeByte(trafficKeySchedule).toByteArray()
        val prk = hmacSha256("rapido-production-handshake-v1-data-plane".toByteArray(Charsets.UTF_8), context)
        return hmacSha256(prk, label.toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))
    }

    // The shared secret is decoded on each call, but computeIfAbsent keeps this to once per phase
    // and direction.
    private fun deriveModeTwoKey(sessionId: String, keyPhase: Int, direction: String): ByteArray = SessionAuthorizer.INSTANCE.deriveDataPlaneKey(decodeSharedSecret(dataPlaneForwardSecretSharedSecret), sessionId, dataPlaneUserId, dataPlaneDeviceId, dataPlaneDeviceCredentialId, clientNonce, serverNonce, keyPhase, transformProfile, handshakeProfile, trafficKeySchedule, dataPlaneForwardSecretTranscriptHash, direction)
    // Accepts URL-safe or standard Base64 with or without padding. For example, 43 characters get
    // one '=' added and decode to the required 32 bytes. A length of 1 modulo 4 can never be valid
    // Base64, so it is rejected before decoding.
    private fun decodeSharedSecret(value: String): ByteArray {
        if (value.length % 4 == 1) throw IllegalStateException("forward-secret data-plane key material is invalid")
        val padding = (4 - value.length % 4) % 4
        val normalized = buildString(value.length + padding) { value.forEach { append(when (it) { '-' -> '+'; '_' -> '/'; else -> it }) }; repeat(padding) { append('=') } }
        val decoded = try { Base64.decode(normalized) } catch (_: RuntimeException) { throw IllegalStateException("forward-secret data-plane key material is invalid") }
        if (decoded.size != 32) throw IllegalStateException("forward-secret data-plane key material is invalid")
        return decoded
    }
    // A new Mac is created per call, so concurrent derivations on different threads do not share
    // state.
    private fun hmacSha256(key: ByteArray, value: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(value)

    // Runs only for handshake profile 2 with schedule 2, a non-blank secret and time left before
    // the deadline; otherwise it returns false, and open treats that as a startup failure. The
    // first reply must carry a 32-byte server nonce, and the second must carry none. Any timeout
    // or I/O error returns false, and the socket timeout is always restored.
    private fun runHandshake(sessionId: String, socket: DatagramSocket): Boolean {
        if (handshakeProfile != 2 || trafficKeySchedule != 2 || dataPlaneForwardSecretSharedSecret.isBlank() || SystemClock.elapsedRealtimeNanos() >= authorizationDeadlineNanos) return false
        val keyPhase = keyPhase
        // Shares the keepalive counter sequence, so handshake counters and later probe counters do
        // not repeat.
        val counter = nextKeepaliveCounter()
        val uplinkKey = deriveClientKey(sessionId, keyPhase)
        val begin = buildHandshakeFrame(sessionId, keyPhase, counter, uplinkKey, null)
        val originalTimeout = socket.soTimeout
        // The reply buffer needs the configured receive size; without it, the handshake fails
        // before anything is sent.
        val response = ByteArray(receiveBufferSize ?: return false)
        return try {
            socket.send(DatagramPacket(begin, begin.size))
            // The timeout is re-armed before each receive so that the wait never extends past the
            // authorization deadline.
            if (!armHandshakeTimeout(socket, originalTimeout)) return false
            val serverNonce = receiveHandshakeReply(socket, response, sessionId, keyPhase, counter) ?: return false
            if (serverNonce.size != 32) return false
            val finish = buildHandshakeFrame(sessionId, keyPhase, counter, uplinkKey, serverNonce)
            socket.send(DatagramPacket(finish, finish.size))
            if (!armHandshakeTimeout(socket, originalTimeout)) return false
            receiveHandshakeReply(socket, response, sessionId, keyPhase, counter)?.isEmpty() == true
        } catch (_: IOException) {
            false
        } finally {
            socket.soTimeout = originalTimeout
        }
    }

    // The frame uses type byte 9, the same as keepalive probes. The payload byte 6 marks the first
    // step and 7 the second; only the second carries the server nonce. The proof is computed over
    // the same phase, counter and nonce that the frame carries.
    private fun buildHandshakeFrame(sessionId: String, keyPhase: Int, counter: Long, key: ByteArray, serverNonce: ByteArray?): ByteArray {
        val proof = SessionAuthorizer.INSTANCE.buildRebindProof(key, sessionId, keyPhase, keyPhase, counter, serverNonce)
        val payloadWriter = PacketWriter().writeString(sessionId).writeShort(keyPhase).writeLong(counter).writeByte(if (serverNonce == null) 6 else 7).writeShort(keyPhase)
        if (serverNonce != null) payloadWriter.writeBytes(serverNonce)
        val payload = payloadWriter.writeBytes(proof).toByteArray()
        return PacketWriter().writeByte(1).writeByte(9).writeShort(payload.size).writeShort(2).writeShort(0).writeBytes(payload).toByteArray()
    }

    // Returns false when the deadline has passed. Otherwise it uses the original timeout, or the
    // remaining time if the original is 0 (which would mean wait forever), capped at the remaining
    // time and at least 1 ms. For example, 1.5 ms remaining rounds up to 2 ms.
    private fun armHandshakeTimeout(socket: DatagramSocket, fallbackTimeout: Int): Boolean {
        val remainingNanos = authorizationDeadlineNanos - SystemClock.elapsedRealtimeNanos()
        if (remainingNanos <= 0L) return false
        val remainingMillis = (remainingNanos + 999_999L) / 1_000_000L
        val configured = fallbackTimeout.toLong().takeIf { it > 0L } ?: remainingMillis
        socket.soTimeout = configured.coerceAtMost(remainingMillis).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        return true
    }

    // Expects a type-10 reply whose session, phase and counter echo the request, followed by 8
    // more bytes and then either nothing or exactly 32 nonce bytes. Any other shape returns null,
    // and socket timeouts propagate to runHandshake.
    private fun receiveHandshakeReply(socket: DatagramSocket, buffer: ByteArray, sessionId: String, keyPhase: Int, counter: Long): ByteArray? {
        val packet = DatagramPacket(buffer, buffer.size)
        socket.receive(packet)
        if (packet.length < 28 || buffer[0] != 1.toByte() || buffer[1] != 10.toByte() || readU16(buffer, 2) + 8 != packet.length || readU16(buffer, 4) != 2 || readU16(buffer, 6) != 0) return null
        val sessionLength = readU16(buffer, 8).takeIf { it != 0 } ?: return null
        val sessionStart = 10
        val phaseStart = sessionStart + sessionLength
        val counterStart = phaseStart + 2
        // 10 + session + 2 phase + 8 counter + 8 more bytes = session + 28. For example, an 8-byte
        // session puts the nonce at offset 36.
        val nonceStart = sessionLength + 28
        // The length check is evaluated first, so the session string is read only when it fits
        // inside the packet.
        if (nonceStart > packet.length || String(buffer, sessionStart, sessionLength, Charsets.UTF_8) != sessionId || readU16(buffer, phaseStart) != keyPhase || readU64(buffer, counterStart) != counter) return null
        val nonceLength = packet.length - nonceStart
        return when (nonceLength) {
            0 -> ByteArray(0)
            32 -> buffer.copyOfRange(nonceStart, packet.length)
            else -> null
        }
    }

    // Restarts cleanly: any previous loop is stopped and all statistics are zeroed under
    // keepaliveLock before the new thread begins. Protocols other than "server_data_plane_v0" get
    // no keepalive.
    private fun startKeepalive(sessionId: String) {
        stopKeepalive()
        if (dataPlaneProtocol != "server_data_plane_v0") return
        synchronized(keepaliveLock) { pendingKeepaliveCounter = 0L; pendingKeepaliveSentMillis = 0L;
            keepaliveSentCount = 0L; keepaliveAckCount = 0L; keepaliveFailureCount = 0L; lastKeepaliveSentAt = 0L; lastKeepaliveAckAt = 0L;
            lastFailureAt = 0L; keepaliveLatencyMillis = 0L; lastAckCounter = 0L; lastAckPayloadTime = 0L; lastFailureReason = "" }
        keepaliveRunning = true
        keepaliveThread = Thread(
            { runKeepaliveLoop(sessionId) },
            "GalriLinKeepalive-$sessionId"
        ).apply {
            // A daemon thread, so it never keeps the process alive. stopKeepalive ends it by
            // interrupting its sleep.
            isDaemon = true
            start()
        }
    }

    // Clears only the pending probe; totals stay readable through currentStats.
    private fun stopKeepalive() {
        keepaliveRunning = false
        keepaliveThread?.interrupt()
        keepaliveThread = null
        synchronized(keepaliveLock) {
            pendingKeepaliveCounter = 0L
            pendingKeepaliveSentMillis = 0L
        }
    }

    // Called by open only when an authorization deadline exists.
    private fun startAuthorization(sessionId: String) {
        authorizationThread = Thread({ runAuthorization(sessionId) }, "GalriLinAuthorization-$sessionId").apply { isDaemon = true; start() }
    }

    // Sleeps until halfway between the last renewal and expiry, then sends a request, retrying
    // after 1 s, 2 s, 4 s and so on (capped at the remaining time) until
    // handleAuthorizationResponse clears the pending id. For example, if renewal happened at 0 s
    // with expiry at 600 s, the next request goes out at 300 s. Reaching expiry terminates the
    // transport.
    private fun runAuthorization(sessionId: String) {
        var start = SystemClock.elapsedRealtimeNanos()
        while (!closed) {
            val deadline = expiryNanos
            val now = SystemClock.elapsedRealtimeNanos()
            if (now >= deadline) { closeOnAuthorizationExpired(); return }
            val targetAt = start + (deadline - start) / 2
            // waitUnlessClosed can return early when a grant or terminate calls notifyAll, so the
            // loop recomputes the target instead of assuming the full wait passed.
            if (now < targetAt) { if (!waitUnlessClosed(targetAt - now)) return; continue }
            val phase = keyPhase; val requestId = synchronized(stateMonitor) {
                // Running out of request ids is treated as expiry rather than reusing an id.
                if (requestCounter == Long.MAX_VALUE) { closeOnAuthorizationExpired(); return }
                requestCounter += 1L; pendingRequestId = requestCounter; pendingRequestKeyPhase = phase; pendingRequestStartNanos = SystemClock.elapsedRealtimeNanos(); requestCounter
            }
            val packet = try {
                SessionAuthorizer.INSTANCE.buildAuthorizationRequest(sessionId, clientNonce, serverNonce, phase, requestId, deriveClientKey(sessionId, phase))
            } catch (_: RuntimeException) { closeOnAuthorizationExpired(); return }
            var retryIn = TimeUnit.SECONDS.toNanos(1)
            while (!closed && pendingRequestId == requestId) {
                val remaining = expiryNanos - SystemClock.elapsedRealtimeNanos()
                if (remaining <= 0) break
                if (keyPhase != phase) { synchronized(stateMonitor) { if (pendingRequestId == requestId) pendingRequestId = 0L }; break }
                val currentSocket = socket ?: break
                // A failed send is ignored here; the backoff wait and the next pass retry it while
                // time remains.
                try { synchronized(sendLock) { if (!closed) currentSocket.send(DatagramPacket(packet, packet.size)) } } catch (_: IOException) {}
                if (!waitUnlessClosed(minOf(retryIn, remaining))) return; retryIn = minOf(retryIn * 2, maxOf(0L, expiryNanos - SystemClock.elapsedRealtimeNanos()))
            }
            // Resets the base so that the next renewal target is the midpoint of the newly granted
            // window.
            start = SystemClock.elapsedRealtimeNanos()
        }
    }

    private fun closeOnAuthorizationExpired() { terminate("android_authorization_expired") }

    // Runs on the receiver thread. A response is used only if it matches the pending request id
    // and phase and arrives before expiry. An IllegalStateException with the denial message ends
    // the transport, while other parse failures or a null grant are ignored and left to the retry
    // loop.
    private fun handleAuthorizationResponse(sessionId: String, frame: ByteArray) {
        val (requestId, requestKeyPhase, sentAt) = synchronized(stateMonitor) { Triple(pendingRequestId, pendingRequestKeyPhase, pendingRequestStartNanos) }
        if (requestId == 0L || requestKeyPhase != keyPhase) return
        val now = SystemClock.elapsedRealtimeNanos()
        if (now >= expiryNanos) { closeOnAuthorizationExpired(); return }
        val grant = try {
            SessionAuthorizer.INSTANCE.parseAuthorizationResponse(frame, sessionId, clientNonce, serverNonce, requestKeyPhase, requestId, deriveDownlinkKey(sessionId, requestKeyPhase), sentAt, now)
        } catch (error: IllegalStateException) {
            if (error.message == "portal_authorization_denied") terminate("android_authorization_denied")
            return
        } ?: return
        // Everything is checked again under the lock because a rotation, release or newer request
        // may have happened during parsing. Only a grant with a future deadline extends expiry and
        // wakes the renewal thread.
        synchronized(stateMonitor) {
            if (pendingRequestId != requestId || pendingRequestKeyPhase != requestKeyPhase || keyPhase != requestKeyPhase || grant.deadlineElapsedNanos <= now || SystemClock.elapsedRealtimeNanos() >= expiryNanos || closed) return
            expiryNanos = grant.deadlineElapsedNanos; pendingRequestId = 0L; stateMonitor.notifyAll()
        }
    }

    // Reports only once and never after release. Expiry is pulled back to now so that send and the
    // receiver stop, and waiting threads are woken.
    private fun terminate(reason: String) {
        val shouldNotify = synchronized(stateMonitor) { if (terminalFailureReported || closed) false else { terminalFailureReported = true; expiryNanos = minOf(expiryNanos, SystemClock.elapsedRealtimeNanos()); pendingRequestId = 0L; stateMonitor.notifyAll(); true } }
        if (shouldNotify) onTerminalFailure(reason, false)
    }

    // Returns false if closed or interrupted, with the interrupt flag restored; a notify from
    // stateMonitor ends the wait early and returns true unless closed.
    private fun waitUnlessClosed(nanos: Long): Boolean {
        if (nanos <= 0L) return true
        try { synchronized(stateMonitor) { stateMonitor.wait(nanos / 1_000_000L, (nanos % 1_000_000L).toInt()) } } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
        return !closed
    }

    // Each round waits 60 s, sends a probe, waits 15 s, and then counts a timeout if no matching
    // ack cleared the probe. A failed send skips the wait and starts the next 60-second interval.
    private fun runKeepaliveLoop(sessionId: String) {
        while (keepaliveRunning && sleepWhileRunning(KEEPALIVE_INTERVAL_MS)) {
            val counter = nextKeepaliveCounter()
            val sentAt = System.currentTimeMillis()
            // Recorded before sending, so an ack that arrives very quickly still finds its pending
            // counter.
            markKeepaliveSent(counter, sentAt)
            val sent = sendKeepalive(sessionId, counter)
            if (!sent) {
                recordKeepaliveFailure("android_keepalive_send_failed", counter)
                continue
            }
            if (!sleepWhileRunning(KEEPALIVE_ACK_TIMEOUT_MS)) {
                break
            }
            // The probe is identified by both counter and send time, so a new probe with the same
            // counter after a wrap is not mistaken for this one.
            checkKeepaliveTimeout(counter, sentAt)
        }
    }

    // Returns false on interrupt, which release triggers through stopKeepalive.
    private fun sleepWhileRunning(millis: Long): Boolean =
        try {
            Thread.sleep(millis)
            keepaliveRunning
        } catch (_: InterruptedException) {
            false
        }

    // May open the socket if it is missing. The check of closed under sendLock keeps a probe from
    // going out after release has taken that lock.
    private fun sendKeepalive(sessionId: String, counter: Long): Boolean {
        if (closed) return false
        val currentSocket = socket ?: openSocket() ?: return false
        // Remembered so that handleKeepaliveAck can require the ack to echo exactly the proposed
        // phase.
        lastKeepalivePhase = currentKeyPhaseForSend()
        val payload = buildKeepaliveFrame(sessionId, counter, lastKeepalivePhase)
        return try {
            synchronized(sendLock) {
                if (closed) return false
                currentSocket.send(DatagramPacket(payload, payload.size))
            }
            true
        } catch (_: IOException) {
            false
        }
    }

    // Outside schedule 2 this is always the current phase. Under schedule 2 it proposes keyPhase +
    // 1 once 65,536 packets or 15 minutes have passed since the last rotation, capped at 0xFFFF.
    // For example, phase 3 after 65,536 packets produces probes carrying 4 until an ack rotates to
    // it.
    @Synchronized
    private fun currentKeyPhaseForSend(): Int {
        if (trafficKeySchedule != 2) return keyPhase
        val now = System.currentTimeMillis()
        val packetsSinceMark = packetSequence.get() - rotationPacketMark
        val rotationDue = packetsSinceMark >= KEY_PHASE_ROTATION_PACKETS ||
            now - keyPhaseSinceMillis >= KEY_PHASE_ROTATION_MILLIS
        return if (rotationDue) (keyPhase + 1).coerceAtMost(0xFFFF) else keyPhase
    }

    // Used when release runs on the main thread; Android disallows network I/O on the main thread,
    // so the close frame is sent from a short-lived daemon thread.
    private fun startSessionClose(sessionId: String, socketToClose: DatagramSocket?): Thread? {
        if (dataPlaneProtocol != "server_data_plane_v0" || sessionId.isBlank() || socketToClose == null) return null
        return Thread({ sendClose(sessionId, socketToClose) }, SESSION_CLOSE_THREAD_NAME)
            .apply {
                isDaemon = true
                start()
            }
    }

    // Failure to send the close frame is ignored, so release continues regardless.
    private fun sendClose(sessionId: String, socketToClose: DatagramSocket) {
        val payload = buildCloseFrame(sessionId)
        try {
            synchronized(sendLock) {
                socketToClose.send(DatagramPacket(payload, payload.size))
            }
        } catch (_: IOException) {
        }
    }

    // Waits at most 250 ms and keeps the caller's interrupt status.
    private fun joinQuietly(thread: Thread?) {
        if (thread == null) return
        try {
            thread.join(250L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    // Logs the socket's actual local port, buffer and timeout once per receiver start.
    private fun runReceiver(sessionId: String, currentSocket: DatagramSocket) {
        Log.d(
            "GalriLinUdpTransport",
            "Opened UDP return receiver session=$sessionId local_port=${currentSocket.localPort} remote=${remoteHost ?: ""}:${remotePort ?: 0} receive_buffer=${currentSocket.receiveBufferSize} timeout_ms=${currentSocket.soTimeout}"
        )
        receiveLoop(sessionId, currentSocket)
    }

    // Allocates its own buffers and cipher, so the receiver never touches the send-side buffers.
    // It runs until the socket closes: a read timeout just loops again, while any other
    // IOException, such as the socket being closed by release, ends the thread.
    private fun receiveLoop(sessionId: String, currentSocket: DatagramSocket) {
        val bufferSize = receiveBufferSize ?: return
        val packetBuffer = ByteArray(bufferSize)
        val datagramPacket = DatagramPacket(packetBuffer, packetBuffer.size)
        val plaintext = ByteArray(bufferSize)
        val cipher = ChaCha20Poly1305()
        while (!currentSocket.isClosed) {
            try {
                // Restores the full capacity, because receive shrinks length to the previous
                // datagram's size.
                datagramPacket.length = packetBuffer.size
                currentSocket.receive(datagramPacket)
                // Datagrams received after expiry are dropped. The first one triggers terminate,
                // and later ones are dropped silently because terminate reports only once.
                if (authorizationDeadlineNanos != 0L && SystemClock.elapsedRealtimeNanos() >= expiryNanos) {
                    closeOnAuthorizationExpired()
                    continue
                }
                if (datagramPacket.length <= 0) {
                    continue
                }
                receivedPacketCount += 1
                receivedByteCount += datagramPacket.length.toLong()
                if (receivedPacketCount.shouldLogCount()) {
                    Log.d(
                        "GalriLinUdpTransport",
                        "Received UDP return session=$sessionId bytes=${datagramPacket.length} total_packets=$receivedPacketCount total_bytes=$receivedByteCount"
                    )
                }
                // Order matters: type 13 is treated as an authorization response, then type 10 as
                // a keepalive ack, and only then is the frame decrypted as data, which requires
                // type 8.
                val (framePayload, payloadLength) = if (dataPlaneProtocol == "server_data_plane_v0") {
                    if (
                        datagramPacket.length >= 2 &&
                        packetBuffer[1] == 13.toByte() &&
                        authorizationDeadlineNanos != 0L
                    ) {
                        handleAuthorizationResponse(sessionId, packetBuffer.copyOf(datagramPacket.length))
                        continue
                    }
                    // Consumes every type-10 frame, even malformed ones, so they are never passed
                    // to decryption.
                    if (handleKeepaliveAck(sessionId, packetBuffer, datagramPacket.length)) {
                        continue
                    }
                    val decryptedLength = decryptFrame(
                        expectedSessionId = sessionId,
                        frame = packetBuffer,
                        frameLength = datagramPacket.length,
                        output = plaintext,
                        cipher = cipher
                    )
                    if (decryptedLength < 0) {
                        decodeFailureCount += 1
                        if (decodeFailureCount.shouldLogCount()) {
                            Log.w(
                                "GalriLinUdpTransport",
                                "Dropped UDP return decode_failed session=$sessionId frame_length=${datagramPacket.length} decode_drops=$decodeFailureCount received_packets=$receivedPacketCount"
                            )
                        }
                        continue
                    }
                    // The plaintext buffer is reused for the next datagram, so dispatchFrame must
                    // finish with it before the next receive.
                    Pair(plaintext, decryptedLength)
                } else {
                    // Non-encrypted protocols pass the datagram bytes through as received.
                    val payload = packetBuffer.copyOf(datagramPacket.length)
                    Pair(payload, payload.size)
                }
                // Expiry is checked again because decryption and authorization handling can take
                // time after the first check.
                if (authorizationDeadlineNanos != 0L && SystemClock.elapsedRealtimeNanos() >= expiryNanos) {
                    closeOnAuthorizationExpired()
                    continue
                }
                val result = dispatchFrame(
                    sessionId = sessionId,
                    framePayload = framePayload,
                    payloadLength = payloadLength
                )
                if (result.disposition == Disposition.DELIVERED) {
                    deliveredPacketCount += 1
                    if (deliveredPacketCount.shouldLogCount()) {
                        Log.d(
                            "GalriLinUdpTransport",
                            "Delivered UDP return to TUN session=$sessionId bytes=$payloadLength delivered_packets=$deliveredPacketCount"
                        )
                    }
                } else {
                    Log.w(
                        "GalriLinUdpTransport",
                        "Dropped UDP return before TUN session=$sessionId disposition=${result.disposition} reason=${result.reason}"
                    )
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: IOException) {
                break
            }
        }
    }

    // Logs counts 1 to 5, then 10, 25, 50 and 100, then every multiple of 10,000, which limits log
    // volume on long sessions.
    private fun Long.shouldLogCount(): Boolean =
        this <= 5L || this == 10L || this == 25L || this == 50L || this == 100L || this % 10_000L == 0L

    // Length, closed and expiry are checked before the socket is opened. The encrypted path then
    // rechecks closed and expiry while holding sendLock, because release or terminate may have run
    // in the meantime.
    override fun send(sessionId: String, packetBuffer: ByteArray, length: Int): PacketTransportResult {
        if (length <= 0 || length > packetBuffer.size) {
            return PacketTransportResult(
                disposition = Disposition.DROPPED,
                reason = "android_udp_packet_invalid"
            )
        }
        if (closed) {
            return PacketTransportResult(
                disposition = Disposition.FAILED,
                reason = "android_udp_transport_closed"
            )
        }
        if (authorizationDeadlineNanos != 0L && SystemClock.elapsedRealtimeNanos() >= expiryNanos) {
            closeOnAuthorizationExpired()
            return PacketTransportResult(
                disposition = Disposition.FAILED,
                reason = "android_authorization_expired"
            )
        }
        val currentSocket = socket ?: openSocket() ?: return PacketTransportResult(
            disposition = Disposition.FAILED,
            reason = if (closed) "android_udp_transport_closed" else "android_udp_transport_not_ready"
        )
        return if (dataPlaneProtocol == "server_data_plane_v0") {
            try {
                // The lock also serializes use of the shared sendBuffer, sendPacket and
                // aeadCipher.
                synchronized(sendLock) {
                    if (closed) {
                        return PacketTransportResult(
                            disposition = Disposition.FAILED,
                            reason = "android_udp_transport_closed"
                        )
                    }
                    if (authorizationDeadlineNanos != 0L && SystemClock.elapsedRealtimeNanos() >= expiryNanos) {
                        closeOnAuthorizationExpired()
                        return PacketTransportResult(
                            disposition = Disposition.FAILED,
                            reason = "android_authorization_expired"
                        )
                    }
                    val frameLength = encryptFrame(
                        sessionId = sessionId,
                        packetBuffer = packetBuffer,
                        payloadLength = length,
                        output = sendBuffer,
                        cipher = aeadCipher
                    )
                    sendPacket.length = frameLength
                    // Checked once more right before the write so that a frame is never sent after
                    // the deadline passes during encryption.
                    if (
                        authorizationDeadlineNanos == 0L ||
                        SystemClock.elapsedRealtimeNanos() < expiryNanos
                    ) {
                        currentSocket.send(sendPacket)
                        PacketTransportResult(
                            disposition = Disposition.DELIVERED,
                            bytesDelivered = frameLength,
                            protectedForServer = true,
                            protectedBytes = frameLength
                        )
                    } else {
                        closeOnAuthorizationExpired()
                        PacketTransportResult(
                            disposition = Disposition.FAILED,
                            reason = "android_authorization_expired"
                        )
                    }
                }
            } catch (error: RuntimeException) {
                PacketTransportResult(
                    disposition = Disposition.FAILED,
                    reason = error.message ?: "android_server_data_plane_protection_failed"
                )
            } catch (_: IOException) {
                PacketTransportResult(
                    disposition = Disposition.FAILED,
                    reason = "android_udp_send_failed"
                )
            }
        } else {
            // Copied so the caller can reuse packetBuffer once send returns.
            val serialized = packetBuffer.copyOf(length)
            try {
                synchronized(sendLock) {
                    if (closed) {
                        return PacketTransportResult(
                            disposition = Disposition.FAILED,
                            reason = "android_udp_transport_closed"
                        )
                    }
                    currentSocket.send(DatagramPacket(serialized, serialized.size))
                }
                PacketTransportResult(
                    disposition = Disposition.DELIVERED,
                    bytesDelivered = serialized.size,
                    protectedForServer = false,
                    protectedBytes = 0
                )
            } catch (_: IOException) {
                PacketTransportResult(
                    disposition = Disposition.FAILED,
                    reason = "android_udp_send_failed"
                )
            }
        }
    }

    // Order: socket, optional handshake, receiver thread, renewal thread, keepalive. The receiver
    // starts only after the handshake, so the handshake's own receives do not compete with it. On
    // failure the session is detached, and a socket that failed the handshake is closed and
    // cleared.
    @Synchronized
    override fun open(sessionId: String, receiver: PacketReceiver): PacketTransportStartupResult {
        val result = super.open(sessionId, receiver)
        val currentSocket = openSocket()
        if (currentSocket == null) {
            super.detachSession(sessionId)
            return PacketTransportStartupResult.failure("android_udp_transport_not_ready")
        }
        if (authorizationDeadlineNanos != 0L && !runHandshake(sessionId, currentSocket)) {
            currentSocket.close()
            socket = null
            super.detachSession(sessionId)
            return PacketTransportStartupResult.failure("android_authorization_source_rebind_failed")
        }
        receiverThread = Thread(
            { runReceiver(sessionId, currentSocket) },
            "GalriLinUdpTransport-$sessionId"
        ).apply {
            isDaemon = true
            start()
        }
        if (authorizationDeadlineNanos != 0L) {
            startAuthorization(sessionId)
        }
        startKeepalive(sessionId)
        return result
    }

    // Safe to call twice: the second call sends no close frame because the socket snapshot is
    // null. Off the main thread, the socket is read under sendLock, so any send in progress
    // finishes first and later senders see closed. The close frame is given up to 250 ms before
    // the socket closes, and the receiver up to 500 ms to exit; the receiver is not joined when it
    // is the caller.
    @Synchronized
    override fun release(sessionId: String) {
        val alreadyClosed = closed
        closed = true
        val onMainThread = mainThreadDetector()
        val socketAfterClose = when {
            alreadyClosed -> null
            onMainThread -> socket
            else -> synchronized(sendLock) { socket }
        }
        val closeThread = when {
            onMainThread -> startSessionClose(sessionId, socketAfterClose)
            else -> {
                if (dataPlaneProtocol == "server_data_plane_v0" && sessionId.isNotBlank()) socketAfterClose?.let { sendClose(sessionId, it) }
                null
            }
        }
        super.release(sessionId)
        authorizationThread?.interrupt()
        authorizationThread = null
        // Wakes the renewal thread and ends any pending retry loop.
        synchronized(stateMonitor) { pendingRequestId = 0L; stateMonitor.notifyAll() }
        stopKeepalive()
        joinQuietly(closeThread)
        socket?.close()
        socket = null
        val receiver = receiverThread
        receiverThread = null
        receiver?.interrupt()
        if (receiver != null && receiver !== Thread.currentThread()) {
            try {
                receiver.join(500L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Runs last, so inbound frames processed during shutdown still see valid windows until the
        // receiver has stopped.
        clearKeys()
    }

    // Status precedence is stopped, unsupported, idle, timeout, waiting, failed, ok. For example,
    // a probe sent 20 s ago with no newer ack reports "timeout"; after 5 s it would be "waiting".
    override fun currentStats(sessionActive: Boolean): GalriLinProviderKeepaliveStatus {
        val now = System.currentTimeMillis()
        synchronized(keepaliveLock) {
            val enabled = dataPlaneProtocol == "server_data_plane_v0"
            val status = when {
                !sessionActive -> "stopped"
                !enabled -> "unsupported"
                keepaliveSentCount == 0L -> "idle"
                lastKeepaliveSentAt > lastKeepaliveAckAt &&
                    now - lastKeepaliveSentAt >= KEEPALIVE_ACK_TIMEOUT_MS -> "timeout"
                lastKeepaliveSentAt > lastKeepaliveAckAt -> "waiting"
                lastFailureAt > lastKeepaliveAckAt -> "failed"
                else -> "ok"
            }
            return GalriLinProviderKeepaliveStatus(
                status = status,
                intervalMs = if (enabled) KEEPALIVE_INTERVAL_MS else 0L,
                ackTimeoutMs = if (enabled) KEEPALIVE_ACK_TIMEOUT_MS else 0L,
                probesSentTotal = keepaliveSentCount,
                acksTotal = keepaliveAckCount,
                failuresTotal = keepaliveFailureCount,
                lastProbeSentAtMs = lastKeepaliveSentAt,
                lastAckAtMs = lastKeepaliveAckAt,
                lastFailureAtMs = lastFailureAt,
                lastRttMs = keepaliveLatencyMillis,
                lastClientCounter = lastAckCounter,
                lastAckServerTimeMs = lastAckPayloadTime,
                lastFailureReason = lastFailureReason
            )
        }
    }

    // Type byte 11 with the session string as its only payload; it is sent unencrypted.
    private fun buildCloseFrame(sessionId: String): ByteArray {
        val payload = PacketWriter().writeString(sessionId).toByteArray()
        return PacketWriter().writeByte(1).writeByte(11).writeShort(payload.size).writeShort(2).writeShort(0).writeBytes(payload).toByteArray()
    }

    // The probe carries the session, the proposed key phase and the counter; the ack must echo all
    // three.
    private fun buildKeepaliveFrame(sessionId: String, counter: Long, keyPhase: Int): ByteArray {
        val payload = PacketWriter().writeString(sessionId).writeShort(keyPhase).writeLong(counter).toByteArray()
        return PacketWriter().writeByte(1).writeByte(9).writeShort(payload.size).writeShort(2).writeShort(0).writeBytes(payload).toByteArray()
    }

    // lastAckCounter is set to the probe's counter so that stats show the latest client counter
    // even before an ack arrives.
    private fun markKeepaliveSent(counter: Long, sentAtMillis: Long) =
        synchronized(keepaliveLock) {
            pendingKeepaliveCounter = counter
            pendingKeepaliveSentMillis = sentAtMillis
            keepaliveSentCount += 1
            lastKeepaliveSentAt = sentAtMillis
            lastAckCounter = counter
        }

    // Counts a failure only if this same probe is still pending after at least 15 s. An ack, a
    // send failure or a newer probe makes this a no-op apart from the log line.
    private fun checkKeepaliveTimeout(counter: Long, sentAtMillis: Long) {
        val nowMillis = System.currentTimeMillis()
        val tracked = synchronized(keepaliveLock) {
            if (
                pendingKeepaliveCounter != counter ||
                pendingKeepaliveSentMillis != sentAtMillis ||
                nowMillis - sentAtMillis < KEEPALIVE_ACK_TIMEOUT_MS
            ) {
                Pair(false, failureTracker.failureCount)
            } else {
                recordFailure("android_keepalive_ack_timeout", counter, nowMillis)
                val isDead = failureTracker.recordFailure("android_keepalive_ack_timeout")
                Pair(isDead, failureTracker.failureCount)
            }
        }
        Log.w(
            "GalriLinUdpTransport",
            "Keepalive timeout session=$dataPlaneSessionId counter=$counter consecutive_failures=${tracked.second} dead_transport=${tracked.first}"
        )
        // The terminal callback runs outside keepaliveLock, so callback code cannot block
        // keepalive bookkeeping.
        if (tracked.first) {
            onTerminalFailure("android_keepalive_ack_timeout", true)
        }
    }

    // Returns false only for frames that are not type 10, letting the receiver try other handlers.
    // Every type-10 frame is consumed: a valid ack rotates the phase and updates the stats, and
    // any other type-10 frame records a failure.
    private fun handleKeepaliveAck(sessionId: String, frame: ByteArray, length: Int): Boolean {
        if (length < 8 || frame[1] != 10.toByte()) {
            return false
        }
        if (frame[0] != 1.toByte()) {
            recordKeepaliveFailure("android_keepalive_ack_invalid_frame", 0L)
            return true
        }
        val payloadLength = readU16(frame, 2)
        if (readU16(frame, 4) != 2 || readU16(frame, 6) != 0 || payloadLength + 8 != length) {
            recordKeepaliveFailure("android_keepalive_ack_invalid_frame", 0L)
            return true
        }
        if (10 > length) {
            recordKeepaliveFailure("android_keepalive_ack_invalid_payload", 0L)
            return true
        }
        val sessionLength = readU16(frame, 8)
        // The ack must be exactly 10 + session + 2 phase + 8 counter + 8 server time; for example,
        // an 8-byte session gives 36 bytes.
        if (sessionLength <= 0 || sessionLength + 28 != length) {
            recordKeepaliveFailure("android_keepalive_ack_invalid_payload", 0L)
            return true
        }
        val echoedSession = String(frame, 10, sessionLength, Charsets.UTF_8)
        val payloadOffset = 10 + sessionLength
        val echoedKeyPhase = readU16(frame, payloadOffset)
        val counter = readU64(frame, payloadOffset + 2)
        val payloadTime = readU64(frame, payloadOffset + 10)
        if (echoedSession != sessionId) {
            recordKeepaliveFailure("android_keepalive_ack_session_mismatch", counter)
            return true
        }
        // Checked before rotation so that an ack for an older probe cannot roll the phase back or
        // skip ahead.
        if (echoedKeyPhase != lastKeepalivePhase) {
            recordKeepaliveFailure("android_keepalive_ack_key_phase_mismatch", counter)
            return true
        }
        // Rotation happens even if the counter turns out not to match the pending probe.
        rotateKeyPhase(echoedKeyPhase)
        onKeepaliveAck(counter, payloadTime)
        return true
    }

    // An unmatched or late ack is recorded in the stats but not in failureTracker, so it neither
    // resets nor grows the consecutive count. A matched ack clears the pending probe, records RTT
    // and resets the consecutive failures.
    private fun onKeepaliveAck(counter: Long, payloadTimeMillis: Long) {
        val ackReceivedAt = System.currentTimeMillis()
        synchronized(keepaliveLock) {
            val sentAt = pendingKeepaliveSentMillis
            if (pendingKeepaliveCounter != counter || sentAt <= 0L) {
                recordFailure("android_keepalive_ack_unmatched_counter", counter, ackReceivedAt)
                return
            }
            pendingKeepaliveCounter = 0L
            pendingKeepaliveSentMillis = 0L
            keepaliveAckCount += 1
            lastKeepaliveAckAt = ackReceivedAt
            // Clamped at 0 because wall-clock time can step backwards between send and ack.
            keepaliveLatencyMillis = maxOf(0L, ackReceivedAt - sentAt)
            lastAckCounter = counter
            lastAckPayloadTime = payloadTimeMillis
            failureTracker.reset()
        }
    }

    // Failures from send errors and malformed acks go through failureTracker, so several in a row
    // can end the transport through onTerminalFailure.
    private fun recordKeepaliveFailure(reason: String, counter: Long) {
        val nowMillis = System.currentTimeMillis()
        val tracked = synchronized(keepaliveLock) {
            recordFailure(reason, counter, nowMillis)
            Pair(failureTracker.recordFailure(reason), failureTracker.failureCount)
        }
        Log.w(
            "GalriLinUdpTransport",
            "Keepalive failure session=$dataPlaneSessionId reason=$reason counter=$counter consecutive_failures=${tracked.second} dead_transport=${tracked.first}"
        )
        if (tracked.first) {
            onTerminalFailure(reason, true)
        }
    }

    // Callers must hold keepaliveLock. The pending probe is cleared only when the failure concerns
    // it, and a counter of 0 marks a failure not tied to any probe, which leaves lastAckCounter
    // unchanged.
    private fun recordFailure(reason: String, counter: Long, nowMillis: Long) {
        if (pendingKeepaliveCounter == counter) {
            pendingKeepaliveCounter = 0L
            pendingKeepaliveSentMillis = 0L
        }
        keepaliveFailureCount += 1
        lastFailureAt = nowMillis
        lastFailureReason = reason
        if (counter > 0L) {
            lastAckCounter = counter
        }
    }
    companion object {
        /**
         * This label begins both AAD buffers, binding every data frame to this frame format.
         */
        private val DATA_LABEL = "rapido-data-v1".toByteArray(Charsets.UTF_8)
        private const val KEEPALIVE_INTERVAL_MS = 60_000L
        private const val KEEPALIVE_ACK_TIMEOUT_MS = 15_000L
        /**
         * Both rotation limits apply only under traffic key schedule 2.
         */
        private const val KEY_PHASE_ROTATION_PACKETS = 65_536L
        private const val KEY_PHASE_ROTATION_MILLIS = 15L * 60L * 1000L
        private const val SESSION_CLOSE_THREAD_NAME = "GalriLinSessionClose"

        /**
         * Compares the current thread with the main Looper's thread; release uses this to move the
         * close-frame send off the main thread.
         */
        private fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()
    }
}
