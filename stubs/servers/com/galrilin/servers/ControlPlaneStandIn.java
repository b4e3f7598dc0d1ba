/*
 * Stands in for the VPN server's UDP control plane: handshake (6 -> 7, X25519 forward secrecy when offered),
 * policy (4 -> 3), acknowledgement (5), failure notice (11) and grant (12 -> 13); anything else gets kind 11.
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
    final String staticKeyId = "standin-x25519-" + Wire.base64Url(sha256(staticPublicKey)).substring(0, 12);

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
            SessionRegistry.Session session = SessionRegistry.get(sessionId);
            byte[] reply = switch (kind) {
                case 6 -> session != null && Arrays.equals(session.handshakeRequest, frame) ? session.sessionReady : handshake(frame, sessionId, reader);
                case 4 -> session == null || reader.remaining() != 0 ? failure(sessionId) : snapshot(session);
                case 5 -> session == null || session.policySnapshot == null || reader.remaining() != 0 ? failure(sessionId) : Wire.frame(5, 2, new Wire.Writer().str(sessionId).toByteArray());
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

    /** SessionReady with a random server nonce and the highest codec, profiles and key schedule offered that it supports. */
    private byte[] handshake(byte[] request, String sessionId, Wire.Reader reader) {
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
        if (tail) ready.u8(handshakeProfile).u8(keySchedule);
        if (handshakeProfile == 2 && keySchedule == 2) {
            sharedSecret = new byte[32];
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(staticKey);
            agreement.calculateAgreement(new X25519PublicKeyParameters(clientPublic, 0), sharedSecret, 0);
            transcriptHash = Wire.base64Url(sha256("rapido-noise-nk-x25519-chachapoly-sha256-v1\n"
                    + Wire.field("session_id", sessionId)
                    + Wire.field("client_nonce", Long.toUnsignedString(clientNonce))
                    + Wire.field("server_nonce", Long.toUnsignedString(serverNonce))
                    + Wire.field("user_id", userId)
                    + Wire.field("device_id", deviceId)
                    + Wire.field("device_credential_id", credentialId)
                    + Wire.field("preferred_codec", codec == 2 ? "BinV1" : "")
                    + Wire.field("selected_transform_profile", Integer.toString(transformProfile))
                    + Wire.field("handshake_profiles", join(handshakeProfiles))
                    + Wire.field("traffic_key_schedules", join(keySchedules))
                    + Wire.field("selected_handshake_profile", "2")
                    + Wire.field("selected_traffic_key_schedule", "2")
                    + Wire.field("noise_nk_client_ephemeral_public_key", ephemeralKey)
                    + Wire.field("noise_nk_server_static_key_id", staticKeyId)
                    + Wire.field("noise_nk_server_static_public_key", staticPublicKey)));
            ready.str(staticKeyId).str(staticPublicKey).str(transcriptHash).u16(random.nextInt(8)); // key phase
        }
        SessionRegistry.Session session = new SessionRegistry.Session(sessionId, userId, deviceId, credentialId, clientNonce, serverNonce, transformProfile, tail ? handshakeProfile : 0, tail ? keySchedule : 0, sharedSecret, transcriptHash);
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

    private static byte[] snapshot(SessionRegistry.Session session) {
        synchronized (session) {
            if (session.policySnapshot == null) {
                String policy = "transform_profile=" + session.transformProfile + ";handshake_profile=" + session.handshakeProfile
                        + ";traffic_key_schedule=" + session.keySchedule + ";lease_ms=" + (session.managed() ? SessionRegistry.leaseMillis() : 0);
                session.policySnapshot = Wire.frame(3, 2, new Wire.Writer().str(session.id).u64(session.serverNonce).str(policy).toByteArray());
            }
            return session.policySnapshot;
        }
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(Wire.utf8(value));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
