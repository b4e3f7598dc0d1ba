/*
 * Runs the UDP control-plane exchange that opens a session. It sends a binary handshake frame,
 * parses the SessionReady reply, fetches a policy snapshot and confirms the policy
 * acknowledgement. It can then let a caller run an authorization step on the same socket before
 * that socket is closed. Every message shares an 8-byte header (version 1, kind, big-endian
 * payload length, flags, a zero word) followed by length-prefixed fields, built by the encode and
 * write helpers and checked by isValidFrame and the read helpers. Each waiting step shortens the
 * socket's receive timeout for its retries and restores the previous value in a finally block, so
 * the steps run in sequence on one connected socket.
 */
package com.galrilin.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class RapidoControlPlaneClient {
    /**
     * Single shared instance with a private constructor; it holds no fields, so all per-call state
     * lives on the socket and in locals.
     */
    public static final RapidoControlPlaneClient INSTANCE = new RapidoControlPlaneClient();

    private RapidoControlPlaneClient() {
    }

    public final RapidoControlPlaneHandshakeResult requestSession(String host, int port, int timeoutMs, String sessionId, long nonce, String userId, String deviceId, String deviceKeyId, String devicePublicKeyBase64, String preferredCodec, List<Integer> transformProfiles, List<Integer> handshakeProfiles, List<Integer> trafficKeySchedules, String policyAcknowledgementToken, Function2<? super DatagramSocket, ? super RapidoControlPlaneHandshakeResult, AuthorizationResult> authorizationRunner) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(preferredCodec, "preferredCodec");
        Intrinsics.checkNotNullParameter(transformProfiles, "transformProfiles");
        Intrinsics.checkNotNullParameter(handshakeProfiles, "handshakeProfiles");
        Intrinsics.checkNotNullParameter(trafficKeySchedules, "trafficKeySchedules");
        DatagramSocket socket = new DatagramSocket();
        // A non-positive timeout falls back to 5000 ms, and every later step reads this value back
        // through getSoTimeout as its overall budget.
        int timeout = timeoutMs > 0 ? timeoutMs : 5000;
        Throwable failure = null;
        try {
            socket.setSoTimeout(timeout);
            // The socket is passed to protectSocket before connect and before any datagram is
            // sent.
            GalriLinService.Companion.protectSocket(socket);
            socket.connect(new InetSocketAddress(host, port));
            // Taken before encoding, so the measured round trip covers encode, send, receive and
            // parse, and it sets the policy-snapshot retry interval.
            long requestStartedMonotonicNanos = System.nanoTime();
            byte[] request = encodeHandshake(sessionId, nonce, userId, deviceId, deviceKeyId, devicePublicKeyBase64, preferredCodec, transformProfiles, handshakeProfiles, trafficKeySchedules, policyAcknowledgementToken);
            byte[] response;
            // Guest sessions resend the handshake until the socket timeout elapses.
            if (StringsKt.startsWith(userId, "g-", false)) {
                response = sendAndReceiveWithRetry(socket, request);
            } else {
                // Non-guest sessions send once and wait a single full socket timeout; a lost
                // datagram ends in SocketTimeoutException.
                sendDatagram(socket, request);
                response = receivePacket(socket);
            }
            RapidoControlPlaneHandshakeResult handshake = parseSessionReady(response, sessionId);
            byte[] duplicateSnapshot = awaitPolicySnapshot(socket, sessionId, System.nanoTime() - requestStartedMonotonicNanos);
            // The acknowledgement is always confirmed here, whatever policyAcknowledgementRequired
            // says in the parsed reply.
            confirmPolicyAck(socket, sessionId, duplicateSnapshot);
            // The runner gets the still-open socket; the first ten fields are kept from handshake,
            // so only the authorization field is replaced, and it stays null without a runner.
            return handshake.copy(handshake.getServerNonce(), handshake.getPolicyRequired(), handshake.getSelectedCodec(), handshake.getSelectedTransformProfile(), handshake.getSelectedHandshakeProfile(), handshake.getSelectedTrafficKeySchedule(), handshake.getNoiseNkServerStaticKeyId(), handshake.getNoiseNkServerStaticPublicKey(), handshake.getNoiseNkTranscriptHash(), handshake.getSelectedKeyPhase(), authorizationRunner != null ? authorizationRunner.invoke(socket, handshake) : null);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            // Closes the socket on both paths; an exception from close is attached to the original
            // failure as suppressed rather than replacing it.
            CloseableKt.closeFinally(socket, failure);
        }
    }

    /**
     * Sends one SessionAuthorizer request and resends it at doubling intervals until a kind-13
     * frame parses into a grant or the budget runs out. The budget is the socket timeout at entry.
     * With 5000 ms it sends at 0 s, 1 s and 3 s, waits until 5 s (a 4 s interval clipped), then
     * throws.
     */
    public final AuthorizationResult awaitAuthorizationGrant(DatagramSocket socket, String sessionId, long clientNonce, long serverNonce, int keyPhase, byte[] c2sKey, byte[] s2cKey) {
        try {
            Intrinsics.checkNotNullParameter(socket, "socket");
            Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            Intrinsics.checkNotNullParameter(c2sKey, "c2sKey");
            Intrinsics.checkNotNullParameter(s2cKey, "s2cKey");
            int originalTimeoutMs = socket.getSoTimeout();
            // elapsedRealtimeNanos keeps counting through device sleep, so the budget is not
            // stretched while the device is suspended.
            long grantDeadlineNanos = SystemClock.elapsedRealtimeNanos() + TimeUnit.MILLISECONDS.toNanos(originalTimeoutMs);
            long retryNanos = TimeUnit.SECONDS.toNanos(1L);
            // Built once, so every resend carries identical bytes.
            byte[] requestPacket = SessionAuthorizer.INSTANCE.buildAuthorizationRequest(sessionId, clientNonce, serverNonce, keyPhase, 1L, c2sKey);
            long requestSentElapsedNanos = 0;
            try {
                while (true) {
                    long waitNanos = grantDeadlineNanos - SystemClock.elapsedRealtimeNanos();
                    if (waitNanos <= 0) {
                        throw new SocketTimeoutException("first authorization grant timed out");
                    }
                    // Only the first send time is kept, so the time handed to the parser spans all
                    // resends.
                    if (requestSentElapsedNanos == 0) {
                        requestSentElapsedNanos = SystemClock.elapsedRealtimeNanos();
                    }
                    sendDatagram(socket, requestPacket);
                    long attemptDeadlineNanos = Math.min(grantDeadlineNanos, SystemClock.elapsedRealtimeNanos() + retryNanos);
                    while (true) {
                        long attemptWaitNanos = attemptDeadlineNanos - SystemClock.elapsedRealtimeNanos();
                        if (attemptWaitNanos <= 0) {
                            break;
                        }
                        // Rounds up to whole milliseconds and clamps to 1..Integer.MAX_VALUE,
                        // because 0 would mean wait forever; 1,500,000 ns becomes 2 ms.
                        long sliceMs = RangesKt.coerceIn((attemptWaitNanos + 999999) / 1000000, 1L, Integer.MAX_VALUE);
                        socket.setSoTimeout((int) sliceMs);
                        try {
                            byte[] response = receivePacket(socket);
                            // Frames of other kinds, and grants the parser rejects as null, are
                            // skipped and the wait continues until this attempt's deadline.
                            if (isValidFrame(response, 13)) {
                                AuthorizationResult grant = SessionAuthorizer.INSTANCE.parseAuthorizationResponse(response, sessionId, clientNonce, serverNonce, keyPhase, 1L, s2cKey, requestSentElapsedNanos, SystemClock.elapsedRealtimeNanos());
                                if (grant != null) {
                                    return grant;
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            // A receive timeout ends only this attempt; the outer loop then
                            // resends unless the overall budget is spent.
                            break;
                        }
                    }
                    // The interval doubles (1 s, 2 s, 4 s...) but never exceeds the entry timeout.
                    retryNanos = Math.min(2 * retryNanos, TimeUnit.MILLISECONDS.toNanos(originalTimeoutMs));
                }
            } finally {
                // Restores the caller's timeout, since the receive loop kept shrinking it.
                socket.setSoTimeout(originalTimeoutMs);
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions such as IOException unchanged even though the method
            // declares none; the throw keyword only lets the method end without a return.
            throw sneakyThrow(t);
        }
    }

    /**
     * Payload layout: session id string, u64 server nonce, u8 policy-ack flag, u8 codec, and u8
     * transform profile. After that come two optional stages: u8 handshake profile plus u8 key
     * schedule, then three strings (key id, public key, transcript hash) with an optional u16 key
     * phase. Any stage that is present must end exactly at the payload end.
     */
    private final RapidoControlPlaneHandshakeResult parseSessionReady(byte[] response, String expectedSessionId) {
        if (!isValidFrame(response, 7) || response.length < 8) {
            throw new IllegalStateException("control-plane SessionReady response was invalid: " + describeHeader(response));
        }
        // The payload ends at the u16 length plus the 8-byte header, so a length of 0x0018 gives
        // payloadEnd 32. Bytes past that end are tolerated.
        int payloadEnd = ((toUnsigned(response[2]) << 8) | toUnsigned(response[3])) + 8;
        if (response.length < payloadEnd) {
            throw new IllegalStateException("control-plane SessionReady response was truncated");
        }
        ProtocolStringRead sessionIdField = readString(response, 8, payloadEnd);
        int offset = sessionIdField.getNextOffset();
        if (!Intrinsics.areEqual(sessionIdField.getValue(), expectedSessionId)) {
            throw new IllegalStateException("control-plane SessionReady session_id mismatch");
        }
        // The fixed part is 8 nonce bytes plus flag, codec and transform bytes. With session id
        // "abc" (2+3 bytes) offset is 13, so payloadEnd must be at least 24.
        if (offset + 11 > payloadEnd) {
            throw new IllegalStateException("control-plane SessionReady payload was truncated");
        }
        long serverNonce = readUint64(response, offset);
        boolean policyAcknowledgementRequired = toUnsigned(response[offset + 8]) != 0;
        int selectedCodecId = toUnsigned(response[offset + 9]);
        // Only codec ids 0 and 2 pass; the result always reports "BinV1" whichever of the two was
        // chosen.
        if (selectedCodecId != 0 && selectedCodecId != 2) {
            throw new IllegalStateException("control-plane SessionReady selected codec was unsupported");
        }
        int selectedTransformProfileId = toUnsigned(response[offset + 10]);
        int tailOffset = offset + 11;
        int selectedHandshakeProfileId = 0;
        int selectedTrafficKeyScheduleId = 0;
        String selectedNoiseKeyId = null;
        String selectedNoisePublicKeyBase64 = null;
        String selectedNoiseTranscriptHash = null;
        int noiseKeyPhase = 0;
        if (tailOffset < payloadEnd) {
            // If a tail starts, it must hold both profile bytes; a single extra byte is rejected.
            if (offset + 13 > payloadEnd) {
                throw new IllegalStateException("control-plane SessionReady selection tail was invalid");
            }
            selectedHandshakeProfileId = toUnsigned(response[offset + 11]);
            selectedTrafficKeyScheduleId = toUnsigned(response[offset + 12]);
            tailOffset = offset + 13;
            if (tailOffset < payloadEnd) {
                ProtocolStringRead keyIdField = readString(response, tailOffset, payloadEnd);
                ProtocolStringRead publicKeyField = readString(response, keyIdField.getNextOffset(), payloadEnd);
                ProtocolStringRead transcriptHashField = readString(response, publicKeyField.getNextOffset(), payloadEnd);
                int keyPhaseOffset = transcriptHashField.getNextOffset();
                selectedNoiseKeyId = keyIdField.getValue();
                // Blank strings are stored as null, so callers test for null rather than empty
                // text.
                if (StringsKt.isBlank(selectedNoiseKeyId)) {
                    selectedNoiseKeyId = null;
                }
                selectedNoisePublicKeyBase64 = publicKeyField.getValue();
                if (StringsKt.isBlank(selectedNoisePublicKeyBase64)) {
                    selectedNoisePublicKeyBase64 = null;
                }
                selectedNoiseTranscriptHash = transcriptHashField.getValue();
                if (StringsKt.isBlank(selectedNoiseTranscriptHash)) {
                    selectedNoiseTranscriptHash = null;
                }
                if (keyPhaseOffset < payloadEnd) {
                    // The key phase is a u16 that must close the payload exactly; any extra or
                    // missing byte throws.
                    tailOffset = keyPhaseOffset + 2;
                    if (tailOffset != payloadEnd) {
                        throw new IllegalStateException("control-plane SessionReady key phase tail was invalid");
                    }
                    noiseKeyPhase = (toUnsigned(response[keyPhaseOffset]) << 8) | toUnsigned(response[keyPhaseOffset + 1]);
                } else {
                    tailOffset = keyPhaseOffset;
                }
            }
            // Shared end check for the case with profile bytes but no strings, and for the string
            // case without a key phase.
            if (tailOffset != payloadEnd) {
                throw new IllegalStateException("control-plane SessionReady selection tail was invalid");
            }
        }
        // The authorization field stays null here; requestSession fills it in from the runner.
        return new RapidoControlPlaneHandshakeResult(serverNonce, policyAcknowledgementRequired, "BinV1", selectedTransformProfileId, selectedHandshakeProfileId, selectedTrafficKeyScheduleId, selectedNoiseKeyId, selectedNoisePublicKeyBase64, selectedNoiseTranscriptHash, noiseKeyPhase, null);
    }

    /**
     * Sends a kind-4 frame with the session id and waits for a kind-3 snapshot, resending at
     * doubling intervals within a budget equal to the current socket timeout. Any failure triggers
     * a best-effort kind-11 frame before rethrowing.
     */
    private final byte[] awaitPolicySnapshot(DatagramSocket socket, String sessionId, long handshakeRoundTripNanos) throws IOException {
        long deadlineNs;
        byte[] request = encodeStringFrame(4, sessionId);
        int timeoutMs = socket.getSoTimeout();
        deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        long handshakeRoundTripMs = Math.max(1L, (handshakeRoundTripNanos + 999999) / 1000000);
        // Interval is three round trips, at least 1000 ms: a 40 ms round trip gives 1000 ms, and a
        // 600 ms one gives 600 + 1200 = 1800 ms.
        long retryMs = Math.max(1000L, handshakeRoundTripMs + Math.max(1L, 2 * handshakeRoundTripMs));
        try {
            SocketTimeoutException lastTimeout = null;
            while (true) {
                long remainingNs = deadlineNs - System.nanoTime();
                if (remainingNs <= 0) {
                    throw newDeadlineTimeout(lastTimeout);
                }
                sendDatagram(socket, request);
                long retryNs = TimeUnit.MILLISECONDS.toNanos(retryMs);
                long remainingAfterSendNs = deadlineNs - System.nanoTime();
                // The send itself may use up the last of the budget, so this is checked again
                // before setting a receive timeout.
                if (remainingAfterSendNs <= 0) {
                    throw newDeadlineTimeout(null);
                }
                long effectiveRetryNs = Math.min(retryNs, remainingAfterSendNs);
                // Rounded up to whole milliseconds and then clamped to at least 1, so a
                // sub-millisecond remainder never becomes an infinite wait.
                int receiveTimeoutMs = (int) Math.min(Integer.MAX_VALUE, (effectiveRetryNs + 999999) / 1000000);
                socket.setSoTimeout(RangesKt.coerceAtLeast(receiveTimeoutMs, 1));
                try {
                    byte[] snapshot = receivePacket(socket);
                    // A late SessionReady answering a resent guest handshake is skipped.
                    while (isValidFrame(snapshot, 7)) {
                        snapshot = receivePacket(socket);
                    }
                    // Any other wrong frame is not retried; it fails the whole session setup.
                    if (!isValidFrame(snapshot, 3)) {
                        throw new IllegalStateException("control-plane policy snapshot response was invalid");
                    }
                    // A snapshot that arrives after the deadline is still treated as a timeout.
                    if (deadlineNs - System.nanoTime() <= 0) {
                        throw newDeadlineTimeout(null);
                    }
                    return snapshot;
                } catch (SocketTimeoutException e) {
                    lastTimeout = e;
                    // If the wait was clipped to the remaining budget, this timeout means the
                    // deadline is reached, so there is no further resend.
                    if (effectiveRetryNs < retryNs || deadlineNs - System.nanoTime() <= 0) {
                        throw newDeadlineTimeout(lastTimeout);
                    }
                    // Doubling is capped at Integer.MAX_VALUE ms so the value cannot overflow.
                    retryMs = Math.min(Integer.MAX_VALUE, 2 * retryMs);
                }
            }
        } catch (Exception failure) {
            try {
                // The kind-11 send is best-effort; its own failure is swallowed so the original
                // exception is the one propagated.
                sendDatagram(socket, encodeStringFrame(11, sessionId));
            } catch (Exception ignored) {
            }
            throw failure;
        } finally {
            // Restores the caller's timeout, which confirmPolicyAck then reads to size its own
            // waits.
            socket.setSoTimeout(timeoutMs);
        }
    }

    /**
     * Sends a kind-5 frame with the session id up to three times and waits for a matching kind-5
     * confirmation. Repeats of the earlier snapshot are ignored, a changed snapshot is an error,
     * and any failure sends a best-effort kind-11 frame.
     */
    private final void confirmPolicyAck(DatagramSocket socket, String sessionId, byte[] duplicateSnapshot) throws IOException {
        byte[] confirmation = encodeStringFrame(5, sessionId);
        int originalTimeoutMs = socket.getSoTimeout();
        // Each attempt gets a third of the timeout, at least 1 ms: 5000 ms gives 1666 ms per
        // attempt.
        int policyWaitTimeoutMs = Math.max(1, originalTimeoutMs / 3);
        socket.setSoTimeout(policyWaitTimeoutMs);

        try {
            SocketTimeoutException lastTimeout = null;
            for (int attempt = 0; ; attempt++) {
                try {
                    // Checked at the top of the loop, so exactly three confirmations are sent
                    // before this final timeout, which chains the last receive timeout as its
                    // cause.
                    if (attempt >= 3) {
                        SocketTimeoutException timeout = new SocketTimeoutException("control-plane policy ack was not confirmed after 3 attempts");
                        if (lastTimeout != null) {
                            timeout.initCause(lastTimeout);
                        }
                        throw timeout;
                    }
                    sendDatagram(socket, confirmation);
                    // The deadline is fixed per attempt, so skipped duplicate snapshots do not
                    // extend the wait.
                    long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(policyWaitTimeoutMs);
                    try {
                        while (true) {
                            long remainingNanos = deadlineNanos - System.nanoTime();
                            if (remainingNanos <= 0) {
                                throw new SocketTimeoutException("control-plane policy ack confirmation timed out");
                            }
                            int nextTimeoutMs = (int) Math.min(Integer.MAX_VALUE, (remainingNanos + 999999) / 1000000);
                            socket.setSoTimeout(RangesKt.coerceAtLeast(nextTimeoutMs, 1));
                            byte[] response = INSTANCE.receivePacket(socket);
                            if (isValidFrame(response, 3)) {
                                // A byte-identical kind-3 frame is taken as a resent snapshot and
                                // ignored; any difference aborts the setup.
                                if (Arrays.equals(response, duplicateSnapshot)) {
                                    continue;
                                } else {
                                    throw new IllegalStateException("control-plane duplicate policy snapshot changed");
                                }
                            } else {
                                // Any frame that is not a snapshot must be the confirmation,
                                // otherwise validateAckConfirmation throws and the setup fails.
                                INSTANCE.validateAckConfirmation(response, sessionId);
                                return;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // A timed-out attempt moves on to the next send.
                        lastTimeout = e;
                    }
                } catch (Exception failure) {
                    try {
                        // This also runs for the three-attempt timeout thrown above, since that
                        // throw sits inside this try.
                        sendDatagram(socket, encodeStringFrame(11, sessionId));
                    } catch (Exception ignored) {
                    }
                    throw failure;
                }
            }
        } finally {
            socket.setSoTimeout(originalTimeoutMs);
        }
    }

    /**
     * Stricter than the SessionReady check: the datagram length must equal the header length
     * exactly, and the payload must hold only the matching session id.
     */
    private final void validateAckConfirmation(byte[] response, String expectedSessionId) {
        if (!isValidFrame(response, 5)) {
            throw new IllegalStateException("control-plane policy ack confirmation was invalid: " + describeHeader(response));
        }
        int payloadEnd = ((toUnsigned(response[2]) << 8) | toUnsigned(response[3])) + 8;
        if (response.length != payloadEnd) {
            throw new IllegalStateException("control-plane policy ack confirmation was truncated");
        }
        ProtocolStringRead sessionIdField = readString(response, 8, payloadEnd);
        if (sessionIdField.getNextOffset() != payloadEnd || !Intrinsics.areEqual(sessionIdField.getValue(), expectedSessionId)) {
            throw new IllegalStateException("control-plane policy ack confirmation session_id mismatch");
        }
    }

    /**
     * Payload order: session id, u64 nonce, user id, device id, a fixed byte 2, then the transform
     * profile vector. An optional extension follows whose later sections imply the earlier ones,
     * so the server can read it positionally.
     */
    private final byte[] encodeHandshake(String sessionId, long nonce, String userId, String deviceId, String deviceKeyId, String devicePublicKeyBase64, String preferredCodec, List<Integer> transformProfiles, List<Integer> handshakeProfiles, List<Integer> trafficKeySchedules, String policyAcknowledgementToken) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeString(payload, sessionId);
        writeU64(payload, nonce);
        writeString(payload, userId);
        writeString(payload, deviceId);
        payload.write(2);
        writeU8Vector(payload, transformProfiles);
        // The device key section counts only when both the key id and the public key are
        // non-blank.
        boolean containsHandshakeExtension = (deviceKeyId == null || StringsKt.isBlank(deviceKeyId) || devicePublicKeyBase64 == null || StringsKt.isBlank(devicePublicKeyBase64)) ? false : true;
        boolean requiresAccountPolicyExtension = policyAcknowledgementToken != null && !StringsKt.isBlank(policyAcknowledgementToken);
        if (containsHandshakeExtension || !handshakeProfiles.isEmpty() || !trafficKeySchedules.isEmpty() || requiresAccountPolicyExtension) {
            // When only later sections are needed, three empty strings stand in for the key
            // fields. A token alone thus gives three empty strings, two zero-count vectors, then
            // the token.
            writeString(payload, containsHandshakeExtension ? deviceKeyId : "");
            writeString(payload, containsHandshakeExtension ? "rapido-device-p256-sha256-v1" : "");
            writeString(payload, containsHandshakeExtension ? devicePublicKeyBase64 : "");
            if (!handshakeProfiles.isEmpty() || !trafficKeySchedules.isEmpty() || requiresAccountPolicyExtension) {
                writeU8Vector(payload, handshakeProfiles);
                writeU8Vector(payload, trafficKeySchedules);
            }
            if (requiresAccountPolicyExtension) {
                writeString(payload, policyAcknowledgementToken != null ? policyAcknowledgementToken : "");
            }
        }
        // The handshake is sent as frame kind 6.
        return encodeFrame(6, payload.toByteArray());
    }

    /**
     * Builds a frame whose payload is a single length-prefixed string; kinds 4, 5 and 11 use it to
     * carry the session id.
     */
    private final byte[] encodeStringFrame(int kind, String value) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeString(payload, value);
        return encodeFrame(kind, payload.toByteArray());
    }

    /**
     * Header: version byte 1, kind byte, u16 payload length, u16 flags set to 2, then a u16 zero,
     * followed by the payload at offset 8.
     */
    private final byte[] encodeFrame(int kind, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(1);
        frame.write(kind);
        writeU16(frame, payload.length);
        writeU16(frame, 2);
        writeU16(frame, 0);
        frame.write(payload);
        byte[] byteArray = frame.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    /**
     * Writes a count byte and then the low 8 bits of each value, so 300 is written as 44. More
     * than 255 entries throws before anything is written.
     */
    private final void writeU8Vector(ByteArrayOutputStream stream, List<Integer> values) {
        if (values.size() > 255) {
            throw new IllegalArgumentException("u8 vector too long");
        }
        stream.write(values.size());
        for (Number value : values) {
            stream.write(value.intValue() & 255);
        }
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count, so "é" is written with length
     * 2.
     */
    private final void writeString(ByteArrayOutputStream stream, String value) throws IOException {
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        writeU16(stream, bytes.length);
        stream.write(bytes);
    }

    /**
     * Big-endian; only the low 16 bits survive, so 70000 is written as 4464.
     */
    private final void writeU16(ByteArrayOutputStream stream, int value) {
        stream.write((value >>> 8) & 255);
        stream.write(value & 255);
    }

    /**
     * Big-endian, most significant byte first, matching readUint64.
     */
    private final void writeU64(ByteArrayOutputStream stream, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            stream.write((int) ((value >>> shift) & 255));
        }
    }

    /**
     * Reads a u16 length and UTF-8 text, bounded by payloadEnd rather than the array length. It
     * returns the text and the offset just after it, which the next read starts from.
     */
    private final ProtocolStringRead readString(byte[] bytes, int offset, int payloadEnd) {
        int valueStart = offset + 2;
        if (valueStart > payloadEnd) {
            throw new IllegalStateException("control-plane string length was truncated");
        }
        int length = (toUnsigned(bytes[offset]) << 8) | toUnsigned(bytes[offset + 1]);
        int valueEnd = valueStart + length;
        if (valueEnd > payloadEnd) {
            throw new IllegalStateException("control-plane string value was truncated");
        }
        return new ProtocolStringRead(new String(bytes, valueStart, length, Charsets.UTF_8), valueEnd);
    }

    /**
     * Callers check the eight bytes are within bounds first; a value with the top bit set comes
     * back negative as a signed long.
     */
    private final long readUint64(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | toUnsigned(bytes[offset + i]);
        }
        return value;
    }

    private final boolean isValidFrame(byte[] bytes, int expectedKind) {
        // Requires a full header, version 1 and the expected kind. In the flags, bit 1 must be set
        // and bit 2 clear: 2 and 3 pass, while 6 fails.
        return bytes.length >= 8 && toUnsigned(bytes[0]) == 1 && toUnsigned(bytes[1]) == expectedKind && (((toUnsigned(bytes[4]) << 8) | toUnsigned(bytes[5])) & 6) == 2;
    }

    private final int toUnsigned(byte value) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return value & 255;
    }

    /**
     * Formats header fields for error messages and falls back to the length alone when there is no
     * full header.
     */
    private final String describeHeader(byte[] bytes) {
        if (bytes.length < 8) {
            return "len=" + bytes.length;
        }
        int kind = toUnsigned(bytes[1]);
        int version = toUnsigned(bytes[0]);
        int payloadLen = (toUnsigned(bytes[2]) << 8) | toUnsigned(bytes[3]);
        int codecFlags = (toUnsigned(bytes[4]) << 8) | toUnsigned(bytes[5]);
        return "version=" + version + " kind=" + kind + " payload_len=" + payloadLen + " codec_flags=" + codecFlags + " len=" + bytes.length;
    }

    private final byte[] receivePacket(DatagramSocket socket) throws IOException {
        // Datagrams longer than 1500 bytes are cut to the buffer size by the socket; the copy
        // trims the result to the bytes actually received.
        byte[] buffer = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        byte[] received = Arrays.copyOf(buffer, packet.getLength());
        Intrinsics.checkNotNullExpressionValue(received, "copyOf(...)");
        return received;
    }

    private final void sendDatagram(DatagramSocket socket, byte[] request) throws IOException {
        // The packet carries no address, so it goes to the peer set by connect in requestSession.
        socket.send(new DatagramPacket(request, request.length));
    }

    /**
     * Guest path: resends the same request with doubling waits until a reply arrives or the socket
     * timeout elapses, measured with elapsedRealtime. With 5000 ms it waits 1000, 2000 and then
     * the remaining 2000 ms. Non-timeout errors propagate at once.
     */
    private final byte[] sendAndReceiveWithRetry(DatagramSocket socket, byte[] request) throws IOException {
        long remaining;
        int originalTimeoutMs = socket.getSoTimeout();
        long startElapsedRealtimeMs = SystemClock.elapsedRealtime();
        long deadlineElapsedRealtimeMs = originalTimeoutMs + startElapsedRealtimeMs;

        try {
            long currentTimeout = 1000;
            while ((remaining = deadlineElapsedRealtimeMs - SystemClock.elapsedRealtime()) > 0) {
                // Each wait is clipped to the time left, so the last try never overruns the
                // deadline.
                long nextTimeout = Math.min(remaining, currentTimeout);
                socket.setSoTimeout(RangesKt.coerceAtLeast((int) nextTimeout, 1));
                sendDatagram(socket, request);

                try {
                    return receivePacket(socket);
                } catch (SocketTimeoutException e) {
                    // Doubling is capped at the original timeout.
                    currentTimeout = Math.min(currentTimeout * 2, originalTimeoutMs);
                    if (SystemClock.elapsedRealtime() >= deadlineElapsedRealtimeMs) break;
                }
            }

            throw new SocketTimeoutException("guest session verification timed out");
        } finally {
            // Restores the caller's timeout, which the later policy steps read as their budget.
            socket.setSoTimeout(originalTimeoutMs);
        }
    }

    /**
     * Its message names the policy snapshot deadline; awaitPolicySnapshot is its only caller, and
     * it chains the last receive timeout when one is given.
     */
    private static final SocketTimeoutException newDeadlineTimeout(Throwable cause) {
        SocketTimeoutException failure = new SocketTimeoutException("control-plane policy snapshot deadline expired");
        if (cause != null) {
            failure.initCause(cause);
        }
        return failure;
    }

    // Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
