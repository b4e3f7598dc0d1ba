/*
 * Stands in for the VPN server's UDP data plane: raw_udp_dev IP packets echoed (PacketEcho), and for
 * server_data_plane_v0 sealed data (8), keepalives and rebinds (9 -> 10), close (11) and renewals (12 -> 13).
 */
package com.galrilin.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

final class DataPlaneStandIn extends UdpStandIn {
    private final SecureRandom random = new SecureRandom();

    DataPlaneStandIn() throws IOException {
        super("DataPlaneStandIn");
    }

    @Override
    void handle(byte[] data, InetSocketAddress from) throws IOException {
        if (data.length == 0) return;
        int version = (data[0] & 0xF0) >> 4;
        if (version == 4 || version == 6) {
            byte[] reply = PacketEcho.reply(data);
            if (reply != null) send(reply, from);
            return;
        }
        if (data.length < 8) return;
        int kind = data[1];
        Wire.Reader reader = Wire.payload(data, kind, kind == 8 ? 0 : 2);
        if (reader == null) return;
        String sessionId = reader.str();
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null) return;
        switch (kind) {
            case 8 -> data(session, reader, from);
            case 9 -> keepalive(session, reader, from);
            case 11 -> {
                if (reader.remaining() == 0 && (!session.managed() || from.equals(session.boundAddress))) session.resetDataPlane();
            }
            case 12 -> {
                byte[] grant = !sessionId.startsWith(SessionRegistry.LAPSING_PREFIX) && admitted(session, from) ? SessionRegistry.answerAuthorization(data) : null;
                if (grant != null) send(grant, from);
            }
            default -> { }
        }
    }

    /** A managed session talks only from the address its rebind proved, and only while its lease runs. */
    private static boolean admitted(SessionRegistry.Session session, InetSocketAddress from) {
        return !session.managed() || (from.equals(session.boundAddress) && System.nanoTime() < session.leaseUntilNanos);
    }

    private void data(SessionRegistry.Session session, Wire.Reader reader, InetSocketAddress from) throws IOException {
        int phase = reader.u16();
        long sequence = reader.u64();
        if (!admitted(session, from) || reader.remaining() < 16) return;
        byte[] plaintext = seal(false, session.trafficKey(phase, true), session.id, phase, sequence, reader.bytes(reader.remaining()));
        byte[] reply = plaintext != null && session.acceptSequence(phase, sequence) ? PacketEcho.reply(plaintext) : null;
        if (reply == null) return;
        long downlink = session.downlinkSequence.incrementAndGet();
        byte[] sealed = seal(true, session.trafficKey(phase, false), session.id, phase, downlink, reply);
        send(Wire.frame(8, 0, new Wire.Writer().str(session.id).u16(phase).u64(downlink).bytes(sealed).toByteArray()), from);
    }

    /** ChaCha20-Poly1305, nonce (u32 key phase, u64 sequence), AAD "rapido-data-v1", session id and those fields; null when it does not open. */
    private static byte[] seal(boolean encrypt, byte[] key, String sessionId, int phase, long sequence, byte[] input) {
        byte[] nonce = new Wire.Writer().u16(0).u16(phase).u64(sequence).toByteArray();
        byte[] aad = new Wire.Writer().bytes(Wire.utf8("rapido-data-v1")).str(sessionId).u16(phase).u64(sequence).toByteArray();
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), nonce));
        cipher.processAADBytes(aad, 0, aad.length);
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        try {
            cipher.doFinal(output, cipher.processBytes(input, 0, input.length, output, 0));
        } catch (InvalidCipherTextException e) {
            return null;
        }
        return output;
    }

    private void keepalive(SessionRegistry.Session session, Wire.Reader reader, InetSocketAddress from) throws IOException {
        int phase = reader.u16();
        long counter = reader.u64();
        if (reader.remaining() == 0) {
            if (admitted(session, from)) send(ack(session.id, phase, counter, new byte[0]), from);
            return;
        }
        // Rebind handshake: step 6 (begin) or 7 (finish, carrying the server nonce), then a proof
        // made with the uplink key over the session, key phase, generation, counter and nonce.
        int step = reader.u8();
        int generation = reader.u16();
        byte[] serverNonce = step == 7 ? reader.bytes(32) : null;
        byte[] proof = reader.bytes(32);
        if (!session.managed() || reader.remaining() != 0 || (step != 6 && step != 7)) return;
        byte[] rebindKey = Wire.hmac(session.trafficKey(phase, true), Wire.utf8("rapido-endpoint-rebind-auth-key-v1"));
        byte[] nonceBytes = serverNonce == null ? new byte[0] : serverNonce;
        byte[] expected = Wire.hmac(rebindKey, new Wire.Writer().bytes(Wire.utf8("rapido-endpoint-rebind-proof-v1")).str(session.id).u16(phase).u16(generation).u64(counter).u16(nonceBytes.length).bytes(nonceBytes).toByteArray());
        if (!MessageDigest.isEqual(expected, proof) || System.nanoTime() >= session.leaseUntilNanos) return;
        synchronized (session) {
            if (step == 6) {
                session.rebindNonce = new byte[32];
                random.nextBytes(session.rebindNonce);
                session.rebindCounter = counter;
                session.rebindAddress = from;
                send(ack(session.id, phase, counter, session.rebindNonce), from);
            } else if (session.rebindNonce != null && MessageDigest.isEqual(session.rebindNonce, serverNonce) && session.rebindCounter == counter && from.equals(session.rebindAddress)) {
                session.rebindNonce = null;
                session.boundAddress = from;
                send(ack(session.id, phase, counter, new byte[0]), from);
            }
        }
    }

    /** Kind 10: the echoed session, key phase and counter, the server's time in ms, then any extra bytes. */
    private static byte[] ack(String sessionId, int phase, long counter, byte[] extra) {
        return Wire.frame(10, 2, new Wire.Writer().str(sessionId).u16(phase).u64(counter).u64(System.currentTimeMillis()).bytes(extra).toByteArray());
    }
}
