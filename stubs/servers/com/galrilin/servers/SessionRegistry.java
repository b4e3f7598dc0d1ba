/*
 * Stands in for the server side's session store, shared by the control-plane and data-plane
 * stand-ins: each negotiated session's identity (ids, nonces, key phase, selected profile and key
 * schedule, forward-secret shared secret and transcript hash), its traffic keys derived the way the
 * client derives them for key modes 0, 1 and 2, and the authorization grants (kind 13) that answer
 * kind-12 requests.
 */
package com.galrilin.servers;

import java.io.ByteArrayOutputStream;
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
        final int keyPhase;
        final int transformProfile;
        final int handshakeProfile;
        final int keySchedule;
        final byte[] sharedSecret;
        final String transcriptHash;

        // Data-plane state: the source address proven by the rebind handshake, the pending
        // rebind challenge, the lease, the downlink sequence and one replay window per key phase.
        volatile InetSocketAddress boundAddress;
        InetSocketAddress rebindAddress;
        long rebindCounter;
        byte[] rebindNonce;
        volatile long leaseUntilNanos;
        final AtomicLong downlinkSequence = new AtomicLong();
        private final Map<Integer, long[]> windows = new HashMap<>();
        // Control-plane state: the first answers, resent unchanged for repeated requests.
        byte[] handshakeRequest;
        byte[] sessionReady;
        byte[] policySnapshot;

        Session(String id, String userId, String deviceId, String credentialId, long clientNonce, long serverNonce, int keyPhase, int transformProfile, int handshakeProfile, int keySchedule, byte[] sharedSecret, String transcriptHash) {
            this.id = id;
            this.userId = userId;
            this.deviceId = deviceId;
            this.credentialId = credentialId;
            this.clientNonce = clientNonce;
            this.serverNonce = serverNonce;
            this.keyPhase = keyPhase;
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

        /** The traffic key for a key phase, client-to-server (uplink) or server-to-client. */
        byte[] trafficKey(int phase, boolean uplink) {
            if (keySchedule == 2) {
                if (sharedSecret == null) throw new IllegalStateException("no forward-secret key material");
                ByteArrayOutputStream fields = new ByteArrayOutputStream();
                fields.write(sharedSecret, 0, sharedSecret.length);
                field(fields, "direction", uplink ? "client-to-server" : "server-to-client");
                field(fields, "session_id", id);
                field(fields, "user_id", userId);
                field(fields, "device_id", deviceId);
                field(fields, "device_credential_id", credentialId);
                field(fields, "client_nonce", Long.toUnsignedString(clientNonce));
                field(fields, "server_nonce", Long.toUnsignedString(serverNonce));
                field(fields, "key_phase", Integer.toString(phase));
                field(fields, "selected_transform_profile", Integer.toString(transformProfile));
                field(fields, "selected_handshake_profile", Integer.toString(handshakeProfile));
                field(fields, "selected_traffic_key_schedule", Integer.toString(keySchedule));
                field(fields, "noise_nk_transcript_hash", transcriptHash);
                byte[] prk = Wire.hmac(Wire.utf8("rapido-noise-nk-x25519-chachapoly-sha256-data-plane"), fields.toByteArray());
                return Wire.hmac(prk, Wire.utf8("rapido-data-plane-chacha20poly1305"), new byte[] {1});
            }
            String direction = uplink ? "c2s" : "s2c";
            Wire.Writer context = new Wire.Writer().str(id).str(userId).str(deviceId);
            String salt;
            String label;
            if (keySchedule == 1) {
                context.str(credentialId).u64(clientNonce).u64(serverNonce).u16(phase).u8(transformProfile).u8(handshakeProfile).u8(keySchedule);
                salt = "rapido-production-handshake-v1-data-plane";
                label = "rapido production " + direction + " data traffic key v1";
            } else {
                context.u64(clientNonce).u64(serverNonce).u16(phase);
                salt = "rapido-v0-bootstrap-data-plane";
                label = "rapido " + direction + " data traffic key v1";
            }
            byte[] prk = Wire.hmac(Wire.utf8(salt), context.toByteArray());
            return Wire.hmac(prk, Wire.utf8(label), new byte[] {1});
        }

        private static void field(ByteArrayOutputStream out, String name, String value) {
            byte[] bytes = Wire.utf8(name + ":" + Wire.utf8(value).length + ":" + value + "\n");
            out.write(bytes, 0, bytes.length);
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
     * Answers a kind-12 authorization request with a kind-13 grant: the request's MAC must verify
     * under the session's uplink key for the requested key phase and its nonces must match. A
     * refused session gets status 2 with lease 0. Null when the request is not acceptable.
     */
    static byte[] answerAuthorization(byte[] frame) {
        Wire.Reader body = Wire.payload(frame, 12, 2);
        if (body == null || frame.length < 8 + 32) return null;
        Wire.Reader reader = new Wire.Reader(frame, 8, frame.length - 32);
        String sessionId;
        long clientNonce;
        long serverNonce;
        int phase;
        long requestTime;
        try {
            sessionId = reader.str();
            clientNonce = reader.u64();
            serverNonce = reader.u64();
            phase = reader.u16();
            requestTime = reader.u64();
        } catch (IllegalArgumentException e) {
            return null;
        }
        Session session = get(sessionId);
        if (reader.remaining() != 0 || session == null || session.clientNonce != clientNonce || session.serverNonce != serverNonce) return null;
        byte[] signed = Arrays.copyOf(frame, frame.length - 32);
        byte[] mac = Arrays.copyOfRange(frame, frame.length - 32, frame.length);
        byte[] requestKey = Wire.hmac(session.trafficKey(phase, true), Wire.utf8("rapido-session-authorization-request-key-v1"));
        if (!MessageDigest.isEqual(mac, Wire.hmac(requestKey, Wire.utf8("rapido-session-authorization-request-v1"), signed))) return null;
        boolean refused = sessionId.startsWith(REFUSED_PREFIX);
        long lease = refused ? 0L : leaseMillis();
        session.leaseUntilNanos = System.nanoTime() + lease * 1_000_000L;
        byte[] grantBody = new Wire.Writer().str(sessionId).u64(clientNonce).u64(serverNonce).u16(phase).u64(requestTime).u8(refused ? 2 : 1).u64(lease).toByteArray();
        byte[] unsigned = new Wire.Writer().u8(1).u8(13).u16(grantBody.length + 32).u16(2).u16(0).bytes(grantBody).toByteArray();
        byte[] responseKey = Wire.hmac(session.trafficKey(phase, false), Wire.utf8("rapido-session-authorization-response-key-v1"));
        return new Wire.Writer().bytes(unsigned).bytes(Wire.hmac(responseKey, Wire.utf8("rapido-session-authorization-response-v1"), unsigned)).toByteArray();
    }
}
