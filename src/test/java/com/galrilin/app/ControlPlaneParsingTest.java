package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The control plane's replies and grants as the first-commit parsers read them, from crafted bytes. */
@RunWith(RobolectricTestRunner.class)
public class ControlPlaneParsingTest {
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** A frame: version 1, kind, u16 length, flags, zero, then the body (writeUTF gives u16-prefixed ASCII). */
    private static byte[] frame(int kind, int flags, Body body) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        body.write(new DataOutputStream(payload));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.writeByte(1);
        out.writeByte(kind);
        out.writeShort(payload.size());
        out.writeShort(flags);
        out.writeShort(0);
        payload.writeTo(out);
        return frame.toByteArray();
    }

    private static byte[] ready(String sessionId, int codec, Body tail) throws IOException {
        return frame(7, 2, out -> {
            out.writeUTF(sessionId);
            out.writeLong(99L);
            out.writeByte(1);
            out.writeByte(codec);
            out.writeByte(1);
            tail.write(out);
        });
    }

    /**
     * Runs requestSession against a control plane played by answer (request kind -> reply, or
     * null for none) and returns the failure message; seen collects the kinds that arrived.
     */
    private static String failure(Map<Integer, byte[]> answer, List<Integer> seen) throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[1500];
                try {
                    while (true) {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        server.receive(request);
                        seen.add((int) buffer[1]);
                        byte[] reply = answer.get((int) buffer[1]);
                        if (reply != null) server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            });
            thread.setDaemon(true);
            thread.start();
            try {
                RapidoControlPlaneClient.INSTANCE.requestSession("127.0.0.1", server.getLocalPort(), 600, "s-1", 5L, "plain-user", "device-a", null, null,
                    "BinV1", List.of(0), List.of(1), List.of(1), null, null);
                fail("requestSession accepted " + answer);
                return null;
            } catch (IllegalStateException | IOException e) {
                for (int i = 0; i < 100 && answer.containsKey(5) && !seen.contains(11); i++) Thread.sleep(10);
                return e.getMessage();
            }
        }
    }

    @Test
    public void malformedSessionReadyAndConfirmationsFailTheSetup() throws Exception {
        byte[] snapshot = frame(3, 2, out -> out.writeUTF("s-1"));
        Body none = out -> { };
        Object[][] cases = {
            {frame(11, 2, out -> out.writeUTF("s-1")), null, "control-plane SessionReady response was invalid: version=1 kind=11 payload_len=5 codec_flags=2 len=13"},
            {ready("s-2", 2, none), null, "control-plane SessionReady session_id mismatch"},
            {frame(7, 2, out -> { out.writeUTF("s-1"); out.writeLong(1L); out.writeShort(2); }), null, "control-plane SessionReady payload was truncated"},
            {ready("s-1", 1, none), null, "control-plane SessionReady selected codec was unsupported"},
            {ready("s-1", 2, out -> out.writeByte(1)), null, "control-plane SessionReady selection tail was invalid"},
            {ready("s-1", 2, out -> { out.writeShort(0x0101); out.writeUTF("k"); out.writeUTF("p"); out.writeUTF("h"); out.writeByte(3); }), null,
                "control-plane SessionReady key phase tail was invalid"},
            {ready("s-1", 2, none), frame(5, 2, out -> out.writeUTF("s-2")), "control-plane policy ack confirmation session_id mismatch"},
            {ready("s-1", 2, none), frame(3, 2, out -> out.writeUTF("s-2")), "control-plane duplicate policy snapshot changed"},
            {ready("s-1", 2, none), Arrays.copyOf(frame(5, 2, out -> out.writeUTF("s-1")), 14), "control-plane policy ack confirmation was truncated"},
            {ready("s-1", 2, none), frame(5, 6, out -> out.writeUTF("s-1")), "control-plane policy ack confirmation was invalid: version=1 kind=5 payload_len=5 codec_flags=6 len=13"},
        };
        for (Object[] c : cases) {
            List<Integer> seen = new CopyOnWriteArrayList<>();
            String message = failure(c[1] == null ? Map.of(6, (byte[]) c[0]) : Map.of(6, (byte[]) c[0], 4, snapshot, 5, (byte[]) c[1]), seen);
            assertEquals(c[2], message);
            // Once the session is ready, a failure is reported to the server with kind 11.
            assertEquals(c[1] != null, seen.contains(11));
        }
    }

    private static byte[] hmac(byte[] key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    /** A kind-13 grant as the server signs it with the downlink key. */
    private static byte[] grant(byte[] key, String sessionId, long requestTime, int status, long leaseMillis) throws Exception {
        byte[] unsigned = frame(13, 2, out -> {
            out.writeUTF(sessionId);
            out.writeLong(1L);
            out.writeLong(2L);
            out.writeShort(3);
            out.writeLong(requestTime);
            out.writeByte(status);
            out.writeLong(leaseMillis);
        });
        unsigned[3] += 32; // the length counts the MAC
        byte[] label = "rapido-session-authorization-response-v1".getBytes(StandardCharsets.UTF_8);
        byte[] signed = new byte[label.length + unsigned.length];
        System.arraycopy(label, 0, signed, 0, label.length);
        System.arraycopy(unsigned, 0, signed, label.length, unsigned.length);
        byte[] mac = hmac(hmac(key, "rapido-session-authorization-response-key-v1".getBytes(StandardCharsets.UTF_8)), signed);
        byte[] frame = Arrays.copyOf(unsigned, unsigned.length + 32);
        System.arraycopy(mac, 0, frame, unsigned.length, 32);
        return frame;
    }

    @Test
    public void grantsAreCheckedForMacLeaseDeadlineAndDenial() throws Exception {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        Function<byte[], Object> parse = frame -> {
            try {
                return SessionAuthorizer.INSTANCE.parseAuthorizationResponse(frame, "s-1", 1L, 2L, 3, 9L, key, 5_000_000_000L, 5_500_000_000L);
            } catch (IllegalStateException e) {
                return e.getMessage();
            }
        };
        AuthorizationResult granted = (AuthorizationResult) parse.apply(grant(key, "s-1", 9L, 1, 1500));
        assertEquals(6_500_000_000L, granted.getDeadlineElapsedNanos());
        assertTrue(parse.apply(grant(key, "s-1", 9L, 1, 30_000)) instanceof AuthorizationResult);
        byte[] tampered = grant(key, "s-1", 9L, 1, 1500);
        tampered[tampered.length - 40] ^= 1;
        assertEquals("authorization response MAC invalid", parse.apply(tampered));
        assertEquals("authorization response MAC invalid", parse.apply(grant(new byte[32], "s-1", 9L, 1, 1500)));
        assertEquals("portal_authorization_denied", parse.apply(grant(key, "s-1", 9L, 2, 0)));
        assertEquals("authorization response lease invalid", parse.apply(grant(key, "s-1", 9L, 2, 1500)));
        assertEquals("authorization response lease invalid", parse.apply(grant(key, "s-1", 9L, 1, 0)));
        assertEquals("authorization response lease invalid", parse.apply(grant(key, "s-1", 9L, 1, 30_001)));
        assertEquals("authorization response lease invalid", parse.apply(grant(key, "s-1", 9L, 1, -1)));
        assertEquals("authorization response arrived after deadline", parse.apply(grant(key, "s-1", 9L, 1, 500)));
        assertEquals("authorization response identity invalid", parse.apply(grant(key, "", 9L, 1, 1500)));
        // A well-signed grant for another request or session answers someone else.
        assertNull(parse.apply(grant(key, "s-1", 8L, 1, 1500)));
        assertNull(parse.apply(grant(key, "s-2", 9L, 1, 1500)));
    }
}
