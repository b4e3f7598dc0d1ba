/*
 * Builds and checks the authenticated messages and keys for a data-plane session. The validators
 * gate a config or transport before use. deriveDataPlaneKey turns a 32-byte shared secret plus a
 * canonical record of session fields into one key. The authorization request and response are
 * frames made of a header, a body and a trailing 32-byte HMAC-SHA256 tag, and the two directions
 * use different traffic keys and labels. Every MAC and key goes through hmacSha256, which builds a
 * fresh Mac per call, and the singleton keeps no per-call state.
 */
package com.galrilin.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SessionAuthorizer {
    public static final SessionAuthorizer INSTANCE = new SessionAuthorizer();
    /**
     * The request and response use separate key and label pairs, so a tag made for a request is
     * computed differently from one made for a response, even under the same traffic key.
     */
    private static final byte[] AUTH_REQUEST_KEY = "rapido-session-authorization-request-key-v1".getBytes(Charsets.UTF_8);
    private static final byte[] RESPONSE_KEY = "rapido-session-authorization-response-key-v1".getBytes(Charsets.UTF_8);
    private static final byte[] AUTH_REQUEST_LABEL = "rapido-session-authorization-request-v1".getBytes(Charsets.UTF_8);
    private static final byte[] AUTH_RESPONSE_LABEL = "rapido-session-authorization-response-v1".getBytes(Charsets.UTF_8);

    private SessionAuthorizer() {
    }

    /**
     * The first argument becomes the HMAC key and the second is the message being authenticated;
     * every caller in this class passes the key first. The result is always 32 bytes.
     */
    private final byte[] hmacSha256(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] result = mac.doFinal(message);
            Intrinsics.checkNotNullExpressionValue(result, "doFinal(...)");
            return result;
        } catch (Throwable thrown) {
            // Provider or key errors propagate unwrapped, because sneakyThrow lets checked
            // exceptions such as NoSuchAlgorithmException pass without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True only when the credential id, the client's ephemeral key and the server's static key id
     * and key are all non-null and non-blank and both lists contain the Integer 2. Each null check
     * runs before its isBlank call. Example: profiles [1, 2] with schedules [1] gives false.
     */
    public final boolean isConfigValid(String deviceCredentialId, List handshakeProfiles, List trafficKeySchedules, String clientEphemeralPublicKey, String serverStaticKeyId, String serverStaticPublicKey) {
        Intrinsics.checkNotNullParameter(handshakeProfiles, "handshakeProfiles");
        Intrinsics.checkNotNullParameter(trafficKeySchedules, "trafficKeySchedules");
        return deviceCredentialId != null && !StringsKt.isBlank(deviceCredentialId) && handshakeProfiles.contains(2) && trafficKeySchedules.contains(2) && clientEphemeralPublicKey != null && !StringsKt.isBlank(clientEphemeralPublicKey) && serverStaticKeyId != null && !StringsKt.isBlank(serverStaticKeyId) && serverStaticPublicKey != null && !StringsKt.isBlank(serverStaticPublicKey);
    }

    /**
     * A user id starting with "u-" is accepted on its own; any other user id needs a non-blank
     * device credential id. Examples: ("u-42", null) gives true and ("42", " ") gives false.
     */
    public final boolean isUserIdentityValid(String userId, String deviceCredentialId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        return userId.startsWith("u-") || (deviceCredentialId != null && !StringsKt.isBlank(deviceCredentialId));
    }

    /**
     * Accepts only profile 2, schedule 2 and the exact kind "udp_dev", and only while expiresAt is
     * strictly later than now, so expiresAt == now already fails. Both times must come from the
     * same clock in the same unit.
     */
    public final boolean isDeviceTransportValid(int handshakeProfile, int trafficKeySchedule, String transportKind, long expiresAt, long now) {
        Intrinsics.checkNotNullParameter(transportKind, "transportKind");
        return handshakeProfile == 2 && trafficKeySchedule == 2 && Intrinsics.areEqual(transportKind, "udp_dev") && expiresAt > now;
    }

    public final byte[] deriveDataPlaneKey(byte[] sharedSecret, String sessionId, String userId, String deviceId, String credentialId, long clientNonce, long serverNonce, int keyPhase, int transformProfile, int handshakeProfile, int trafficKeySchedule, String transcriptHash, String direction) {
        try {
            Intrinsics.checkNotNullParameter(sharedSecret, "sharedSecret");
            Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            Intrinsics.checkNotNullParameter(userId, "userId");
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            Intrinsics.checkNotNullParameter(credentialId, "credentialId");
            Intrinsics.checkNotNullParameter(transcriptHash, "transcriptHash");
            Intrinsics.checkNotNullParameter(direction, "direction");
            // Requires a 32-byte secret, a non-blank transcript hash and profile and schedule 2;
            // the IllegalArgumentException passes through the catch below unchanged.
            if (sharedSecret.length != 32 || StringsKt.isBlank(transcriptHash) || handshakeProfile != 2 || trafficKeySchedule != 2) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The input is the raw secret followed by length-prefixed records in a fixed order.
            // Both ends must produce identical bytes, so renaming a field, reordering fields or
            // changing a number format changes every derived key.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(sharedSecret);
            // Direction is one of the inputs, so the same secret and fields give distinct keys for
            // different direction values.
            writeField(byteArrayOutputStream, "direction", direction);
            writeField(byteArrayOutputStream, "session_id", sessionId);
            writeField(byteArrayOutputStream, "user_id", userId);
            writeField(byteArrayOutputStream, "device_id", deviceId);
            writeField(byteArrayOutputStream, "device_credential_id", credentialId);
            // Nonces are written as unsigned decimal, so -1L becomes 18446744073709551615 rather
            // than "-1".
            writeField(byteArrayOutputStream, "client_nonce", Long.toUnsignedString(clientNonce));
            writeField(byteArrayOutputStream, "server_nonce", Long.toUnsignedString(serverNonce));
            writeField(byteArrayOutputStream, "key_phase", String.valueOf(keyPhase));
            writeField(byteArrayOutputStream, "selected_transform_profile", String.valueOf(transformProfile));
            writeField(byteArrayOutputStream, "selected_handshake_profile", String.valueOf(handshakeProfile));
            writeField(byteArrayOutputStream, "selected_traffic_key_schedule", String.valueOf(trafficKeySchedule));
            writeField(byteArrayOutputStream, "noise_nk_transcript_hash", transcriptHash);
            byte[] dataPlaneLabel = "rapido-noise-nk-x25519-chachapoly-sha256-data-plane".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(dataPlaneLabel, "getBytes(...)");
            byte[] keyInputBytes = byteArrayOutputStream.toByteArray();
            Intrinsics.checkNotNullExpressionValue(keyInputBytes, "toByteArray(...)");
            // This is the extract step: the fixed data-plane label is the HMAC key, and the secret
            // plus the field records are the message.
            byte[] extractedKey = hmacSha256(dataPlaneLabel, keyInputBytes);
            byte[] cipherLabel = "rapido-data-plane-chacha20poly1305".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(cipherLabel, "getBytes(...)");
            // This is the expand step: an HMAC over the cipher label followed by counter byte 1,
            // which is the first HKDF-Expand block and yields one 32-byte key.
            return hmacSha256(extractedKey, ArraysKt.plus(cipherLabel, new byte[]{1}));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Writes "name:length:value\n".
    private final void writeField(ByteArrayOutputStream output, String name, String value) throws IOException {
        // The length is the UTF-8 byte count of the value, and the value is written raw, so a
        // value that contains ':' or a newline still splits unambiguously. Example: ("key_phase",
        // "3") writes key_phase:1:3 followed by a newline.
        byte[] valueBytes = value.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(valueBytes, "getBytes(...)");
        byte[] nameBytes = name.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(nameBytes, "getBytes(...)");
        output.write(nameBytes);
        // 58 is ASCII ':' and the 10 below is ASCII newline. ByteArrayOutputStream.write(byte[])
        // declares IOException, which is why callers wrap this method in a try block.
        output.write(58);
        byte[] lengthBytes = String.valueOf(valueBytes.length).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(lengthBytes, "getBytes(...)");
        output.write(lengthBytes);
        output.write(58);
        output.write(valueBytes);
        output.write(10);
    }

    /**
     * The header holds, in order, byte 1, the message type, the given length, the value 2 and then
     * 0, followed by the body. parseAuthorizationResponse checks the same fields at offsets 0, 1,
     * 2, 4 and 6. bodyLength is written as given, so callers count the trailing MAC in it.
     */
    private final byte[] buildFrame(int messageType, int bodyLength, byte[] body) {
        return new PacketWriter().writeByte(1).writeByte(messageType).writeShort(bodyLength).writeShort(2).writeShort(0).writeBytes(body).toByteArray();
    }

    /**
     * A two-level HMAC: key plus keyLabel give a subkey, which then authenticates messageLabel
     * followed by message. The label prefix ties each tag to its kind of message. Any key other
     * than 32 bytes throws.
     */
    private final byte[] computeSessionMac(byte[] key, byte[] keyLabel, byte[] messageLabel, byte[] message) {
        if (key.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return hmacSha256(hmacSha256(key, keyLabel), ArraysKt.plus(messageLabel, message));
    }

    public final byte[] buildAuthorizationRequest(String sessionId, long clientNonce, long serverNonce, int keyPhase, long requestTime, byte[] c2sTrafficKey) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(c2sTrafficKey, "c2sTrafficKey");
        // keyPhase must fit an unsigned 16-bit field (0..65535) and requestTime must be positive.
        // parseAuthorizationResponse later requires the response to echo these same values.
        if (StringsKt.isBlank(sessionId) || keyPhase < 0 || keyPhase >= 65536 || requestTime <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] body = new PacketWriter().writeString(sessionId).writeLong(clientNonce).writeLong(serverNonce).writeShort(keyPhase).writeLong(requestTime).toByteArray();
        // Type 12 marks the request. The length already counts the 32-byte MAC appended below, so
        // the signed header states the final frame length.
        byte[] unsignedFrame = buildFrame(12, body.length + 32, body);
        // The MAC covers the header and the body and becomes the last 32 bytes.
        return ArraysKt.plus(unsignedFrame, computeSessionMac(c2sTrafficKey, AUTH_REQUEST_KEY, AUTH_REQUEST_LABEL, unsignedFrame));
    }

    public final AuthorizationResult parseAuthorizationResponse(byte[] frame, String expectedSessionId, long clientNonce, long serverNonce, int keyPhase, long requestTime, byte[] s2cTrafficKey, long requestSentAtNanos, long nowNanos) {
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(expectedSessionId, "expectedSessionId");
        Intrinsics.checkNotNullParameter(s2cTrafficKey, "s2cTrafficKey");
        // 77 bytes is the size with an empty session id: an 8-byte header, a 2-byte id length,
        // 8+8+2+8+1+8 body bytes and a 32-byte MAC. The type must be 13, and the length field must
        // equal the frame length minus 8.
        if (frame.length < 77 || frame[0] != 1 || frame[1] != 13 || readUint16(frame, 2) + 8 != frame.length || readUint16(frame, 4) != 2 || readUint16(frame, 6) != 0) {
            throw new IllegalStateException("authorization response frame invalid");
        }
        // The tag is checked over everything before it, header included, before any body field is
        // trusted.
        byte[] signedPart = ArraysKt.copyOfRange(frame, 0, frame.length - 32);
        byte[] receivedMac = ArraysKt.copyOfRange(frame, frame.length - 32, frame.length);
        // MessageDigest.isEqual does not return early at the first differing byte.
        if (!MessageDigest.isEqual(computeSessionMac(s2cTrafficKey, RESPONSE_KEY, AUTH_RESPONSE_LABEL, signedPart), receivedMac)) {
            throw new IllegalStateException("authorization response MAC invalid");
        }
        // Body: session id, client nonce, server nonce, key phase, request time, lease status, lease millis; then a 32-byte MAC.
        int sessionIdLength = readUint16(frame, 8);
        // An empty id is refused even when the MAC is valid, so a real frame is at least 78 bytes.
        if (sessionIdLength == 0) {
            throw new IllegalStateException("authorization response identity invalid");
        }
        // Offsets follow the id. Example: a 3-byte id puts the client nonce at 13, the key phase
        // at 29, the lease status at 39, the lease millis at 40..47 and the MAC at 48..79 of an
        // 80-byte frame.
        int clientNonceOffset = 10 + sessionIdLength;
        int serverNonceOffset = sessionIdLength + 18;
        int keyPhaseOffset = sessionIdLength + 26;
        int requestTimeOffset = sessionIdLength + 28;
        int leaseStatusOffset = sessionIdLength + 36;
        int leaseMillisOffset = sessionIdLength + 37;
        // The id length must account for the whole frame exactly, which rejects both trailing
        // bytes and an id that would run into the MAC.
        if (sessionIdLength + 77 != frame.length) {
            throw new IllegalStateException("authorization response identity invalid");
        }
        String sessionId = new String(frame, 10, sessionIdLength, Charsets.UTF_8);
        long responseClientNonce = readUint64(frame, clientNonceOffset);
        long responseServerNonce = readUint64(frame, serverNonceOffset);
        int responseKeyPhase = readUint16(frame, keyPhaseOffset);
        long responseRequestTime = readUint64(frame, requestTimeOffset);
        int leaseStatus = frame[leaseStatusOffset] & 255;
        long leaseMillis = readUint64(frame, leaseMillisOffset);
        // A well-formed frame whose echoed fields differ from this request returns null instead of
        // throwing, so callers must treat null as an answer to some other request.
        if (!Intrinsics.areEqual(sessionId, expectedSessionId) || responseClientNonce != clientNonce || responseServerNonce != serverNonce || responseKeyPhase != keyPhase || responseRequestTime != requestTime) {
            return null;
        }
        // Status 2 with a zero lease is a denial and gets its own message, which callers can tell
        // apart from a malformed lease.
        if (leaseStatus == 2 && leaseMillis == 0) {
            throw new IllegalStateException("portal_authorization_denied");
        }
        // Otherwise only status 1 with a lease of 1 to 30000 ms passes. A lease with the top bit
        // set reads as negative and fails here.
        if (leaseStatus != 1 || leaseMillis < 1 || leaseMillis >= 30001) {
            throw new IllegalStateException("authorization response lease invalid");
        }
        // The deadline is anchored at send time, not arrival. Example: sent at 5,000,000,000 ns
        // with a 1500 ms lease gives 6,500,000,000 ns. addExact and multiplyExact throw
        // ArithmeticException on overflow.
        long leaseDeadline = Math.addExact(requestSentAtNanos, Math.multiplyExact(leaseMillis, 1000000L));
        // A response arriving at or after the deadline is refused, so a reply delayed past its
        // lease never yields a result.
        if (nowNanos >= leaseDeadline) {
            throw new IllegalStateException("authorization response arrived after deadline");
        }
        return new AuthorizationResult(sessionId, responseClientNonce, responseServerNonce, responseKeyPhase, leaseDeadline, requestSentAtNanos);
    }

    /**
     * Derives a rebind key from c2sTrafficKey, then MACs a label, the session id, key phase,
     * generation, nonce, and the payload preceded by its length. A null payload is encoded as
     * length 0 with no bytes, exactly like an empty one.
     */
    public final byte[] buildRebindProof(byte[] c2sTrafficKey, String sessionId, int keyPhase, int generation, long nonce, byte[] authenticatedPayload) {
        Intrinsics.checkNotNullParameter(c2sTrafficKey, "c2sTrafficKey");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        if (c2sTrafficKey.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] rebindKeyLabel = "rapido-endpoint-rebind-auth-key-v1".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(rebindKeyLabel, "getBytes(...)");
        byte[] rebindKey = hmacSha256(c2sTrafficKey, rebindKeyLabel);
        byte[] proofLabel = "rapido-endpoint-rebind-proof-v1".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(proofLabel, "getBytes(...)");
        return hmacSha256(rebindKey, new PacketWriter().writeBytes(proofLabel).writeString(sessionId).writeShort(keyPhase).writeShort(generation).writeLong(nonce).writeShort(authenticatedPayload != null ? authenticatedPayload.length : 0).writeBytes(authenticatedPayload != null ? authenticatedPayload : new byte[0]).toByteArray());
    }

    /**
     * Big-endian unsigned 16-bit read; for example, bytes 0x01 0x02 give 258. The caller must
     * ensure offset + 1 is in range.
     */
    private final int readUint16(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    /**
     * Big-endian 64-bit read that returns the raw bits, so values at or above 2^63 come out
     * negative; equality comparisons are unaffected.
     */
    private final long readUint64(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 255);
        }
        return value;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves unchanged. The
        // declared RuntimeException is never produced; it only lets callers write throw
        // sneakyThrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
