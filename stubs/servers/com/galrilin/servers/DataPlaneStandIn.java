/*
 * Stands in for the VPN server's UDP data plane. For raw_udp_dev a datagram is a plain IP packet,
 * answered with PacketEcho's reply. For server_data_plane_v0 it reads DataPlaneUdpTransport's
 * frames for sessions in the SessionRegistry: kind 8 data sealed with ChaCha20-Poly1305 under the
 * session's uplink key (answered by the echo sealed under the downlink key), kind 9 keepalives
 * (answered by kind 10 acks with the server's time) and, for forward-secret sessions, the rebind
 * handshake (begin, a 32-byte server nonce, finish, an empty reply), kind 11 close and kind 12
 * lease renewals (answered by kind 13 grants).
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
        switch (data[1]) {
            case 8 -> data(data, from);
            case 9 -> keepalive(data, from);
            case 11 -> close(data, from);
            case 12 -> renew(data, from);
            default -> { }
        }
    }

    /** A managed session talks only from the address its rebind proved, and only while its lease runs. */
    private static boolean admitted(SessionRegistry.Session session, InetSocketAddress from) {
        return !session.managed() || (from.equals(session.boundAddress) && System.nanoTime() < session.leaseUntilNanos);
    }

    private void data(byte[] frame, InetSocketAddress from) throws IOException {
        Wire.Reader reader = Wire.payload(frame, 8, 0);
        if (reader == null) return;
        String sessionId = reader.str();
        int phase = reader.u16();
        long sequence = reader.u64();
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null || !admitted(session, from) || reader.remaining() < 16) return;
        byte[] plaintext;
        try {
            plaintext = seal(false, session.trafficKey(phase, true), sessionId, phase, sequence, reader.bytes(reader.remaining()));
        } catch (InvalidCipherTextException e) {
            return;
        }
        if (!session.acceptSequence(phase, sequence)) return;
        byte[] reply = PacketEcho.reply(plaintext);
        if (reply == null) return;
        long downlink = session.downlinkSequence.incrementAndGet();
        byte[] sealed;
        try {
            sealed = seal(true, session.trafficKey(phase, false), sessionId, phase, downlink, reply);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        byte[] payload = new Wire.Writer().str(sessionId).u16(phase).u64(downlink).bytes(sealed).toByteArray();
        send(Wire.frame(8, 0, payload), from);
    }

    /** ChaCha20-Poly1305 with nonce (u32 key phase, u64 sequence) and AAD "rapido-data-v1", the session id and those two fields. */
    private static byte[] seal(boolean encrypt, byte[] key, String sessionId, int phase, long sequence, byte[] input) throws InvalidCipherTextException {
        byte[] nonce = new Wire.Writer().u32(phase).u64(sequence).toByteArray();
        byte[] aad = new Wire.Writer().bytes(Wire.utf8("rapido-data-v1")).str(sessionId).u16(phase).u64(sequence).toByteArray();
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), nonce));
        cipher.processAADBytes(aad, 0, aad.length);
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int written = cipher.processBytes(input, 0, input.length, output, 0);
        cipher.doFinal(output, written);
        return output;
    }

    private void keepalive(byte[] frame, InetSocketAddress from) throws IOException {
        Wire.Reader reader = Wire.payload(frame, 9, 2);
        if (reader == null) return;
        String sessionId = reader.str();
        int phase = reader.u16();
        long counter = reader.u64();
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null) return;
        if (reader.remaining() == 0) {
            if (admitted(session, from)) send(ack(sessionId, phase, counter, new byte[0]), from);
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
        byte[] expected = Wire.hmac(rebindKey, new Wire.Writer().bytes(Wire.utf8("rapido-endpoint-rebind-proof-v1")).str(sessionId).u16(phase).u16(generation).u64(counter).u16(nonceBytes.length).bytes(nonceBytes).toByteArray());
        if (!MessageDigest.isEqual(expected, proof) || System.nanoTime() >= session.leaseUntilNanos) return;
        synchronized (session) {
            if (step == 6) {
                session.rebindNonce = new byte[32];
                random.nextBytes(session.rebindNonce);
                session.rebindCounter = counter;
                session.rebindAddress = from;
                send(ack(sessionId, phase, counter, session.rebindNonce), from);
            } else if (session.rebindNonce != null && MessageDigest.isEqual(session.rebindNonce, serverNonce) && session.rebindCounter == counter && from.equals(session.rebindAddress)) {
                session.rebindNonce = null;
                session.boundAddress = from;
                send(ack(sessionId, phase, counter, new byte[0]), from);
            }
        }
    }

    /** Kind 10: the echoed session, key phase and counter, the server's time in ms, then any extra bytes. */
    private static byte[] ack(String sessionId, int phase, long counter, byte[] extra) {
        return Wire.frame(10, 2, new Wire.Writer().str(sessionId).u16(phase).u64(counter).u64(System.currentTimeMillis()).bytes(extra).toByteArray());
    }

    private void close(byte[] frame, InetSocketAddress from) {
        Wire.Reader reader = Wire.payload(frame, 11, 2);
        if (reader == null) return;
        SessionRegistry.Session session = SessionRegistry.get(reader.str());
        if (session != null && reader.remaining() == 0 && (!session.managed() || from.equals(session.boundAddress))) {
            session.resetDataPlane();
        }
    }

    private void renew(byte[] frame, InetSocketAddress from) throws IOException {
        Wire.Reader reader = Wire.payload(frame, 12, 2);
        if (reader == null) return;
        String sessionId = reader.str();
        SessionRegistry.Session session = SessionRegistry.get(sessionId);
        if (session == null || sessionId.startsWith(SessionRegistry.LAPSING_PREFIX) || !admitted(session, from)) return;
        byte[] grant = SessionRegistry.answerAuthorization(frame);
        if (grant != null) send(grant, from);
    }
}
