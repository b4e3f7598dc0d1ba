/*
 * Stands in for the server side's session store, shared by the control-plane and data-plane stand-ins:
 * each negotiated session, its traffic keys (key schedules 0, 1 and 2) and its authorization grants.
 */
package com.galrilin.servers;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class SessionRegistry {
    /** Sessions whose id starts with this are refused a grant (status 2, lease 0). */
    static final String REFUSED_PREFIX = "deny-";
    /** Sessions whose id starts with this get their first grant but no renewals, so the lease runs out. */
    static final String LAPSING_PREFIX = "lapse-";

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private SessionRegistry() {
    }

    static void put(Session session) {
        SESSIONS.put(session.id, session);
    }

    static Session get(String id) {
        return SESSIONS.get(id);
    }

    static void remove(String id) {
        SESSIONS.remove(id);
    }

    static long leaseMillis() {
        return Long.getLong("galrilin.servers.lease_ms", 5000L);
    }

    static final class Session {
        final String id;
        final String userId;
        final String deviceId;
        final String credentialId;
        final long clientNonce;
        final long serverNonce;
        final int transformProfile;
        final int handshakeProfile;
        final int keySchedule;
        final byte[] sharedSecret;
        final String transcriptHash;

        // Data plane: the address its rebind proved, the pending rebind, the lease, the downlink sequence, a replay window per key phase.
        volatile InetSocketAddress boundAddress;
        InetSocketAddress rebindAddress;
        long rebindCounter;
        byte[] rebindNonce;
        volatile long leaseUntilNanos;
        final AtomicLong downlinkSequence = new AtomicLong();
        private final Map<Integer, long[]> windows = new HashMap<>();
        // Control plane: the first answers, resent unchanged for repeated requests.
        byte[] handshakeRequest;
        byte[] sessionReady;
        byte[] policySnapshot;

        Session(String id, String userId, String deviceId, String credentialId, long clientNonce, long serverNonce, int transformProfile, int handshakeProfile, int keySchedule, byte[] sharedSecret, String transcriptHash) {
            this.id = id;
            this.userId = userId;
            this.deviceId = deviceId;
            this.credentialId = credentialId;
            this.clientNonce = clientNonce;
            this.serverNonce = serverNonce;
            this.transformProfile = transformProfile;
            this.handshakeProfile = handshakeProfile;
            this.keySchedule = keySchedule;
            this.sharedSecret = sharedSecret;
            this.transcriptHash = transcriptHash;
        }

        /** Forward-secret sessions carry a lease and must rebind their source before traffic. */
        boolean managed() {
            return handshakeProfile == 2 && keySchedule == 2 && sharedSecret != null;
        }

        /** The traffic key for a key phase, client-to-server (uplink) or server-to-client, derived as the client derives it. */
        byte[] trafficKey(int phase, boolean uplink) {
            String direction = uplink ? "c2s" : "s2c";
            byte[] prk;
            String label;
            if (keySchedule == 2) {
                if (sharedSecret == null) throw new IllegalStateException("no forward-secret key material");
                String fields = Wire.field("direction", uplink ? "client-to-server" : "server-to-client") + Wire.field("session_id", id)
                        + Wire.field("user_id", userId) + Wire.field("device_id", deviceId) + Wire.field("device_credential_id", credentialId)
                        + Wire.field("client_nonce", Long.toUnsignedString(clientNonce)) + Wire.field("server_nonce", Long.toUnsignedString(serverNonce))
                        + Wire.field("key_phase", Integer.toString(phase)) + Wire.field("selected_transform_profile", Integer.toString(transformProfile))
                        + Wire.field("selected_handshake_profile", Integer.toString(handshakeProfile))
                        + Wire.field("selected_traffic_key_schedule", Integer.toString(keySchedule)) + Wire.field("noise_nk_transcript_hash", transcriptHash);
                prk = Wire.hmac(Wire.utf8("rapido-noise-nk-x25519-chachapoly-sha256-data-plane"), sharedSecret, Wire.utf8(fields));
                label = "rapido-data-plane-chacha20poly1305";
            } else if (keySchedule == 1) {
                prk = Wire.hmac(Wire.utf8("rapido-production-handshake-v1-data-plane"), new Wire.Writer().str(id).str(userId).str(deviceId).str(credentialId)
                        .u64(clientNonce).u64(serverNonce).u16(phase).u8(transformProfile).u8(handshakeProfile).u8(keySchedule).toByteArray());
                label = "rapido production " + direction + " data traffic key v1";
            } else {
                prk = Wire.hmac(Wire.utf8("rapido-v0-bootstrap-data-plane"), new Wire.Writer().str(id).str(userId).str(deviceId).u64(clientNonce).u64(serverNonce).u16(phase).toByteArray());
                label = "rapido " + direction + " data traffic key v1";
            }
            return Wire.hmac(prk, Wire.utf8(label), new byte[] {1});
        }

        /** Records an uplink sequence in the 64-wide replay window of its key phase; false if seen or too old. */
        synchronized boolean acceptSequence(int phase, long sequence) {
            long[] window = windows.computeIfAbsent(phase, p -> new long[] {0L, 0L}); // highest, bitmap
            long highest = window[0];
            if (sequence > highest) {
                long shift = sequence - highest;
                window[1] = shift >= 64 ? 1L : (window[1] << shift) | 1L;
                window[0] = sequence;
                return true;
            }
            long age = highest - sequence;
            if (sequence <= 0 || age >= 64 || (window[1] & (1L << age)) != 0) return false;
            window[1] |= 1L << age;
            return true;
        }

        synchronized void resetDataPlane() {
            boundAddress = null;
            rebindNonce = null;
            windows.clear();
        }
    }

    /**
     * Answers a kind-12 request whose MAC verifies under the session's uplink key and whose nonces match with a
     * kind-13 grant (a refused session gets status 2, lease 0); null when the request is not acceptable.
     */
    static byte[] answerAuthorization(byte[] frame) {
        if (Wire.payload(frame, 12, 2) == null || frame.length < 8 + 32) return null;
        Wire.Reader reader = new Wire.Reader(frame, 8, frame.length - 32);
        try {
            String sessionId = reader.str();
            long clientNonce = reader.u64();
            long serverNonce = reader.u64();
            int phase = reader.u16();
            long requestTime = reader.u64();
            Session session = get(sessionId);
            if (reader.remaining() != 0 || session == null || session.clientNonce != clientNonce || session.serverNonce != serverNonce) return null;
            byte[] requestKey = Wire.hmac(session.trafficKey(phase, true), Wire.utf8("rapido-session-authorization-request-key-v1"));
            byte[] mac = Wire.hmac(requestKey, Wire.utf8("rapido-session-authorization-request-v1"), Arrays.copyOf(frame, frame.length - 32));
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(frame, frame.length - 32, frame.length))) return null;
            boolean refused = sessionId.startsWith(REFUSED_PREFIX);
            long lease = refused ? 0L : leaseMillis();
            session.leaseUntilNanos = System.nanoTime() + lease * 1_000_000L;
            byte[] grantBody = new Wire.Writer().str(sessionId).u64(clientNonce).u64(serverNonce).u16(phase).u64(requestTime).u8(refused ? 2 : 1).u64(lease).toByteArray();
            byte[] unsigned = new Wire.Writer().u8(1).u8(13).u16(grantBody.length + 32).u16(2).u16(0).bytes(grantBody).toByteArray();
            byte[] responseKey = Wire.hmac(session.trafficKey(phase, false), Wire.utf8("rapido-session-authorization-response-key-v1"));
            return new Wire.Writer().bytes(unsigned).bytes(Wire.hmac(responseKey, Wire.utf8("rapido-session-authorization-response-v1"), unsigned)).toByteArray();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
