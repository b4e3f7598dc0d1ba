/*
 * Stands in for the VPN server's UDP control plane as RapidoControlPlaneClient speaks to it: the
 * handshake (kind 6) answered by SessionReady (kind 7) with a random server nonce and the codec,
 * transform profile, handshake profile and key schedule picked from what was offered; for a
 * forward-secret offer its own X25519 static key, the shared secret with the client's ephemeral
 * key, the transcript hash and a key phase; the policy snapshot (kind 4 -> 3), the policy
 * acknowledgement (kind 5 -> 5), the client's failure notice (kind 11) and the authorization
 * grant (kind 12 -> 13). Requests it cannot serve are answered with kind 11. Sessions go into the
 * SessionRegistry, which the data-plane stand-in reads.
 */
package com.galrilin.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

final class ControlPlaneStandIn extends UdpStandIn {
    private final SecureRandom random = new SecureRandom();
    private final X25519PrivateKeyParameters staticKey = new X25519PrivateKeyParameters(random);
    final String staticPublicKey = Wire.base64Url(staticKey.generatePublicKey().getEncoded());
    final String staticKeyId = "standin-x25519-" + Wire.base64Url(sha256(Wire.utf8(staticPublicKey))).substring(0, 12);

    ControlPlaneStandIn() throws IOException {
        super("ControlPlaneStandIn");
    }

    @Override
    void handle(byte[] frame, InetSocketAddress from) throws IOException {
        if (frame.length < 8) return;
        int kind = frame[1];
        if (kind == 12) {
            byte[] grant = SessionRegistry.answerAuthorization(frame);
            send(grant != null ? grant : failure(""), from);
            return;
        }
        Wire.Reader reader = Wire.payload(frame, kind, 2);
        if (reader == null) return;
        String sessionId = "";
        try {
            sessionId = reader.str();
            byte[] reply = switch (kind) {
                case 6 -> handshake(frame, sessionId, reader);
                case 4 -> snapshot(sessionId, reader);
                case 5 -> acknowledgement(sessionId, reader);
                case 11 -> {
                    SessionRegistry.remove(sessionId);
                    yield null;
                }
                default -> failure(sessionId);
            };
            if (reply != null) send(reply, from);
        } catch (IllegalArgumentException | IllegalStateException e) {
            send(failure(sessionId), from);
        }
    }

    private static byte[] failure(String sessionId) {
        return Wire.frame(11, 2, new Wire.Writer().str(sessionId).toByteArray());
    }

    private byte[] handshake(byte[] request, String sessionId, Wire.Reader reader) {
        SessionRegistry.Session known = SessionRegistry.get(sessionId);
        if (known != null && Arrays.equals(known.handshakeRequest, request)) return known.sessionReady; // a resent handshake
        long clientNonce = reader.u64();
        String userId = reader.str();
        String deviceId = reader.str();
        int codec = reader.u8();
        List<Integer> transformProfiles = reader.u8Vector();
        String credentialId = "";
        List<Integer> handshakeProfiles = Collections.emptyList();
        List<Integer> keySchedules = Collections.emptyList();
        String ephemeralKey = "";
        boolean tail = false;
        if (reader.remaining() > 0) {
            credentialId = reader.str();
            reader.str(); // proof scheme
            reader.str(); // device credential proof
            if (reader.remaining() > 0) {
                handshakeProfiles = reader.u8Vector();
                keySchedules = reader.u8Vector();
                tail = true;
            }
            if (reader.remaining() > 0) ephemeralKey = reader.str();
        }
        if (reader.remaining() != 0 || (codec != 0 && codec != 2) || userId.isBlank() || deviceId.isBlank()) return failure(sessionId);
        byte[] clientPublic = Wire.fromBase64Url(ephemeralKey);
        boolean forwardSecret = clientPublic != null && clientPublic.length == 32;
        int transformProfile = pick(transformProfiles, 1);
        int handshakeProfile = pick(handshakeProfiles, forwardSecret ? 2 : 1);
        int keySchedule = pick(keySchedules, forwardSecret ? 2 : 1);
        long serverNonce = random.nextLong();
        Wire.Writer ready = new Wire.Writer().str(sessionId).u64(serverNonce).u8(1).u8(codec).u8(transformProfile);
        byte[] sharedSecret = null;
        String transcriptHash = "";
        int keyPhase = 0;
        if (tail) ready.u8(handshakeProfile).u8(keySchedule);
        if (handshakeProfile == 2 && keySchedule == 2) {
            sharedSecret = new byte[32];
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(staticKey);
            agreement.calculateAgreement(new X25519PublicKeyParameters(clientPublic, 0), sharedSecret, 0);
            keyPhase = random.nextInt(8);
            String transcript = "rapido-noise-nk-x25519-chachapoly-sha256-v1\n"
                    + field("session_id", sessionId)
                    + field("client_nonce", Long.toUnsignedString(clientNonce))
                    + field("server_nonce", Long.toUnsignedString(serverNonce))
                    + field("user_id", userId)
                    + field("device_id", deviceId)
                    + field("device_credential_id", credentialId)
                    + field("preferred_codec", codec == 2 ? "BinV1" : "")
                    + field("selected_transform_profile", Integer.toString(transformProfile))
                    + field("handshake_profiles", join(handshakeProfiles))
                    + field("traffic_key_schedules", join(keySchedules))
                    + field("selected_handshake_profile", "2")
                    + field("selected_traffic_key_schedule", "2")
                    + field("noise_nk_client_ephemeral_public_key", ephemeralKey)
                    + field("noise_nk_server_static_key_id", staticKeyId)
                    + field("noise_nk_server_static_public_key", staticPublicKey);
            transcriptHash = Wire.base64Url(sha256(Wire.utf8(transcript)));
            ready.str(staticKeyId).str(staticPublicKey).str(transcriptHash).u16(keyPhase);
        }
        SessionRegistry.Session session = new SessionRegistry.Session(sessionId, userId, deviceId, credentialId, clientNonce, serverNonce, keyPhase, transformProfile, tail ? handshakeProfile : 0, tail ? keySchedule : 0, sharedSecret, transcriptHash);
        session.handshakeRequest = request;
        session.sessionReady = Wire.frame(7, 2, ready.toByteArray());
        SessionRegistry.put(session);
        return session.sessionReady;
    }

    /** The highest offered id this server supports (0..max), or 0. */
    private static int pick(List<Integer> offered, int max) {
        return offered.stream().filter(id -> id <= max).max(Integer::compare).orElse(0);
    }

    private static String join(List<Integer> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String field(String name, String value) {
        return name + ":" + Wire.utf8(value).length + ":" + value + "\n";
    }

    private static byte[] snapshot(String sessionId, Wire.Reader reader) {
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null || reader.remaining() != 0) return failure(sessionId);
        synchronized (session) {
            if (session.policySnapshot == null) {
                String policy = "transform_profile=" + session.transformProfile + ";handshake_profile=" + session.handshakeProfile
                        + ";traffic_key_schedule=" + session.keySchedule + ";lease_ms=" + (session.managed() ? SessionRegistry.leaseMillis() : 0);
                session.policySnapshot = Wire.frame(3, 2, new Wire.Writer().str(sessionId).u64(session.serverNonce).str(policy).toByteArray());
            }
            return session.policySnapshot;
        }
    }

    private static byte[] acknowledgement(String sessionId, Wire.Reader reader) {
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null || session.policySnapshot == null || reader.remaining() != 0) return failure(sessionId);
        return Wire.frame(5, 2, new Wire.Writer().str(sessionId).toByteArray());
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
