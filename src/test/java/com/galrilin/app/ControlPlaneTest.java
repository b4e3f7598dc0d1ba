/*
 * Drives the bridge's session setup against a control plane on loopback UDP, with its ports, key
 * ids and special session prefixes read from the harness variables. A relay can sit between the
 * app and the control plane. It logs the kind byte of each datagram the app sends and rewrites,
 * delays or drops replies of one kind, which is how tests provoke timeouts, truncation and id
 * mismatches. Refusals are matched by their exact code and message. Grant frames are also built,
 * signed and fed straight to the response parser to check the MAC, lease and deadline. A managed
 * tunnel is run against a shortened lease.
 */
package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.runner.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.UnaryOperator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** sessionInit, prepareForwardSecretHandshake, the grants and the managed tunnel against the stand-in control plane. */
@RunWith(RobolectricTestRunner.class)
public class ControlPlaneTest {
    /**
     * The same 32-byte key is used by grant, which signs with a key derived from it, and by parse,
     * which checks against it; only the two agreeing matters.
     */
    private static final byte[] KEY = new byte[32];
    /**
     * Holds the kind byte of every datagram the app sent through a relay. JUnit makes a new
     * instance per test, so the list starts empty, and it is thread-safe because pump threads
     * append while the test reads.
     */
    private final List<Integer> sentKinds = new CopyOnWriteArrayList<>();
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        // Set before the app starts so the 2500 ms lease is in force for every test in this class.
        System.setProperty("galrilin.servers.lease_ms", "2500");
        app = AppHarness.start();
        app.consent(true);
    }

    @After
    public void restoreLease() {
        // Cleared after each test so the shortened lease does not carry over to other classes run
        // in the same JVM.
        System.clearProperty("galrilin.servers.lease_ms");
    }

    private String var(String name) {
        return app.variables().get(name);
    }

    /** Calls the bridge with single-quoted JSON. */
    private Object call(String method, String singleQuoted) throws Exception {
        // Because every apostrophe becomes a double quote, no value passed through this helper can
        // itself contain an apostrophe.
        return app.call(method, singleQuoted.replace('\'', '"'));
    }

    /** prepareForwardSecretHandshake trusting the given identity; returns the ephemeral key. */
    private String prepare(String keyId, String publicKey) throws Exception {
        // The ephemeral key comes from this prepare call, so each sessionInit built by
        // forwardSecretInit carries a fresh one.
        return ((JSONObject) call("prepareForwardSecretHandshake", "{'trusted_server_static_key_id':'" + keyId + "','trusted_server_static_public_key':'"
            + publicKey + "'}")).getString("noise_nk_client_ephemeral_public_key");
    }

    /** A forward-secret sessionInit for a managed user through controlPort, pinning keyId. */
    private JSONObject forwardSecretInit(String id, String keyId, String controlPort) throws Exception {
        // The server key is given both to prepare as the trusted identity and to sessionInit as
        // the pinned one. Only keyId and controlPort vary, which lets a test pin a wrong id or
        // route through a relay.
        String key = var("server_static_public_key");
        return (JSONObject) call("sessionInit", "{'session_id':'" + id + "','user_id':'u-managed','device_id':'device-fs','device_credential_id':'cred-fs',"
            + "'client_nonce':31,'handshake_profiles':[2],'traffic_key_schedules':[2],'noise_nk_client_ephemeral_public_key':'" + prepare(keyId, key) + "',"
            + "'forward_secret_server_static_key_id':'" + keyId + "','forward_secret_server_static_public_key':'" + key + "',"
            + "'control_host':'127.0.0.1','control_port':" + controlPort + ",'control_timeout_ms':1500}");
    }

    private JSONObject forwardSecretInit(String id) throws Exception {
        // Uses the server's real key id and a direct route to the control port.
        return forwardSecretInit(id, var("server_static_key_id"), var("control_port"));
    }

    /**
     * Passes only when the call throws AppHarness.Rejected whose code and message, joined as
     * "code: message", equal expected. Any other exception propagates and fails the test.
     */
    private static void assertRejected(String expected, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("not rejected: expected " + expected);
        } catch (AppHarness.Rejected rejected) {
            assertEquals(expected, rejected.code + ": " + rejected.message);
        }
    }

    /** A UDP relay to the control plane whose replies of the given kind pass through rewrite (null drops them). */
    private String relay(int kind, UnaryOperator<byte[]> rewrite) throws Exception {
        // front faces the app and back is connected to the real control port; the returned front
        // port is handed to sessionInit in place of that port.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket front = new DatagramSocket(0, loopback);
        DatagramSocket back = new DatagramSocket(0, loopback);
        back.connect(loopback, Integer.parseInt(var("control_port")));
        // This one-element holder keeps the app's address, taken from the latest datagram it sent,
        // so replies can be routed back to it.
        SocketAddress[] client = new SocketAddress[1];
        pump(front, back, data -> {
            // Byte 1 of a datagram is read as its kind; requests are logged and forwarded
            // unchanged.
            sentKinds.add((int) data[1]);
            return data;
        }, client, false);
        // Only replies whose kind byte matches are rewritten. A null from rewrite drops the
        // datagram.
        pump(back, front, data -> data[1] == kind ? rewrite.apply(data) : data, client, true);
        return Integer.toString(front.getLocalPort());
    }

    /**
     * Runs one direction of the relay on its own thread until a receive or send throws, after
     * which that direction stops silently. Each datagram is copied out of the reused 2048-byte
     * buffer before rewrite sees it, so rewrite may alter the array in place. When toClient is
     * false, the sender is recorded as the client. When true, output goes to that recorded
     * address, otherwise to the connected peer.
     */
    private static void pump(DatagramSocket from, DatagramSocket to, UnaryOperator<byte[]> rewrite, SocketAddress[] client, boolean toClient) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    from.receive(packet);
                    if (!toClient) client[0] = packet.getSocketAddress();
                    byte[] data = rewrite.apply(Arrays.copyOf(buffer, packet.getLength()));
                    if (data != null) to.send(new DatagramPacket(data, data.length, toClient ? client[0] : to.getRemoteSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        // As daemon threads, the blocking receive loops do not keep the JVM alive after the tests
        // finish.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void plainAndForwardSecretSessionsNegotiateWithTheControlPlane() throws Exception {
        JSONObject plain = (JSONObject) call("sessionInit", "{'session_id':'cp-plain','user_id':'plain-user','device_id':'device-a','client_nonce':21,"
            + "'handshake_profiles':[0,1],'traffic_key_schedules':[0,1],'control_host':'127.0.0.1','control_port':" + var("control_port") + "}");
        // With profiles 0 and 1 offered and no ephemeral key, profile 1 is chosen and no
        // transcript hash is returned.
        assertEquals("BinV1 1", plain.getString("selected_codec") + " " + plain.getInt("selected_handshake_profile"));
        assertFalse(plain.has("noise_nk_transcript_hash"));

        JSONObject secret = forwardSecretInit("cp-fs");
        assertEquals(2, secret.getInt("selected_traffic_key_schedule"));
        assertEquals(var("server_static_key_id"), secret.getString("noise_nk_server_static_key_id"));
        // 43 characters is the unpadded base64 length of a 32-byte value.
        assertEquals(43, secret.getString("noise_nk_transcript_hash").length());

        // A guest's first SessionReady held past the 1 s resend: the resent handshake's duplicate reply comes before the snapshot.
        boolean[] held = {false};
        String slow = relay(7, data -> {
            // Only the first kind-7 reply is held, for 1.2 s. Parking blocks this pump thread, so
            // any reply queued behind it waits too, and later replies pass straight through.
            if (!held[0]) LockSupport.parkNanos(1_200_000_000L);
            held[0] = true;
            return data;
        });
        JSONObject guest = (JSONObject) call("sessionInit", "{'session_id':'cp-guest','user_id':'g-cp','device_id':'android-guest','client_nonce':5,"
            + "'control_host':'127.0.0.1','control_port':" + slow + "}");
        assertEquals("cp-guest BinV1", guest.getString("session_id") + " " + guest.getString("selected_codec"));
        // Two kind-6 sends: the first handshake, and the one resent when no reply came within a
        // second.
        assertEquals(2, sentKinds.stream().filter(kind -> kind == 6).count());
    }

    @Test
    public void sessionInitRefusesWhatItCannotTrust() throws Exception {
        // control closes the JSON object, so each case below is a base request, one extra field,
        // then control.
        String control = ",'control_host':'127.0.0.1','control_port':" + var("control_port") + "}";
        String plain = "{'session_id':'cp-refused','user_id':'plain-user','device_id':'device-a'";
        assertRejected("ERR_UNSUPPORTED_CODEC: preferred_codec must be BinV1", () -> call("sessionInit", plain + ",'preferred_codec':'JsonV1'" + control));
        assertRejected("ERR_UNSUPPORTED_HANDSHAKE_PROFILE: handshake_profiles entries must be 0, 1, or 2",
            () -> call("sessionInit", plain + ",'handshake_profiles':[3]" + control));
        // A managed user id offering profile 2 without an ephemeral key or a pinned server
        // identity is refused for missing authorization.
        assertRejected("ERR_PORTAL_AUTHORIZATION_REQUIRED: managed Android session requires pinned forward-secret authorization",
            () -> call("sessionInit", "{'session_id':'cp-refused','user_id':'u-managed','device_id':'device-a','handshake_profiles':[2],'traffic_key_schedules':[2]" + control));
        // Forward secrecy offered without an ephemeral key: the server can only pick profile 1.
        assertRejected("ERR_CONTROL_HANDSHAKE: forward-secret handshake downgrade rejected",
            () -> call("sessionInit", plain + ",'handshake_profiles':[1,2],'traffic_key_schedules':[1,2]" + control));
        // prepare itself refuses an unusable trusted key before any sessionInit is tried.
        assertRejected("ERR_FORWARD_SECRET_TRUST: trusted forward-secret server static public key is invalid", () -> prepare("key-1", "c2hvcnQ"));
        // The pinned key id differs from the server's, so its answer fails the identity or
        // transcript check.
        assertRejected("ERR_CONTROL_HANDSHAKE: forward-secret server identity or transcript mismatch",
            () -> forwardSecretInit("cp-other-key", "another-key", var("control_port")));
        // Dropping every kind-13 reply leaves the first grant unanswered.
        String noGrant = relay(13, data -> null);
        assertRejected("ERR_CONTROL_HANDSHAKE: first authorization grant timed out", () -> forwardSecretInit("cp-no-grant", var("server_static_key_id"), noGrant));
        // Session ids under the harness's refused prefix get a denial from the control plane.
        assertRejected("ERR_CONTROL_HANDSHAKE: portal_authorization_denied", () -> forwardSecretInit(var("refused_session_prefix") + "cp"));
    }

    /** A plain sessionInit whose control-plane replies of the given kind pass through rewrite. */
    private Object brokenInit(int kind, UnaryOperator<byte[]> rewrite) throws Exception {
        // Each call opens a fresh relay but sends the same session id, cp-broken, so every case
        // starts a new setup from an identical request.
        return call("sessionInit", "{'session_id':'cp-broken','user_id':'plain-user','device_id':'device-a','control_host':'127.0.0.1','control_port':"
            + relay(kind, rewrite) + "}");
    }

    @Test
    public void malformedRepliesFailTheSetup() throws Exception {
        // cut removes the last byte of a reply.
        UnaryOperator<byte[]> cut = data -> Arrays.copyOf(data, data.length - 1);
        // otherId flips the low bit of byte 10; the expected messages show the app then sees a
        // different session_id in the reply.
        UnaryOperator<byte[]> otherId = data -> {
            data[10] ^= 1;
            return data;
        };
        assertRejected("ERR_CONTROL_HANDSHAKE: control-plane SessionReady response was truncated", () -> brokenInit(7, cut));
        assertRejected("ERR_CONTROL_HANDSHAKE: control-plane SessionReady session_id mismatch", () -> brokenInit(7, otherId));
        // Both SessionReady failures come before the session is ready, so no kind-11 report has
        // been sent yet.
        assertFalse(sentKinds.contains(11));
        assertRejected("ERR_CONTROL_HANDSHAKE: control-plane policy ack confirmation was truncated", () -> brokenInit(5, cut));
        assertRejected("ERR_CONTROL_HANDSHAKE: control-plane policy ack confirmation session_id mismatch", () -> brokenInit(5, otherId));
        // Once the session is ready, a failure is reported to the server with kind 11.
        app.idle(100);
        assertTrue(sentKinds.contains(11));
    }

    /**
     * Returns an HMAC-SHA256 instance keyed with the given bytes. grant uses it twice: first to
     * derive a response key from KEY, then to sign with that key.
     */
    private static Mac hmac(byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac;
    }

    /** A kind-13 grant for s-1, signed as the server signs it with the downlink key. */
    private static byte[] grant(long requestTime, int status, long leaseMillis) throws Exception {
        // The signed body is 48 bytes: a 10-byte header, the 3 bytes of s-1, two longs, a short,
        // the request time, one status byte and the lease. The 32-byte MAC brings it to 80, the
        // buffer's exact size.
        ByteBuffer frame = ByteBuffer.allocate(80).put(new byte[] {1, 13, 0, 72, 0, 2, 0, 0, 0, 3}).put("s-1".getBytes(StandardCharsets.UTF_8))
            .putLong(1L).putLong(2L).putShort((short) 3).putLong(requestTime).put((byte) status).putLong(leaseMillis);
        Mac mac = hmac(hmac(KEY).doFinal("rapido-session-authorization-response-key-v1".getBytes(StandardCharsets.UTF_8)));
        mac.update("rapido-session-authorization-response-v1".getBytes(StandardCharsets.UTF_8));
        // frame.array() is the whole 80-byte buffer, so the length bounds the MAC to the 48 body
        // bytes that follow the second label.
        mac.update(frame.array(), 0, 48);
        return frame.put(mac.doFinal()).array();
    }

    private static Object parse(byte[] frame) {
        try {
            // The expected fields match what grant writes: s-1, 1, 2, 3 and request time 9. A
            // refusal is turned into its message string so tests can compare it directly.
            return SessionAuthorizer.INSTANCE.parseAuthorizationResponse(frame, "s-1", 1L, 2L, 3, 9L, KEY, 5_000_000_000L, 5_500_000_000L);
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void grantsAreCheckedForMacLeaseAndDeadline() throws Exception {
        // A 1500 ms lease added to 5_000_000_000 ns gives the deadline of 6_500_000_000 ns.
        assertEquals(6_500_000_000L, ((AuthorizationResult) parse(grant(9L, 1, 1500))).getDeadlineElapsedNanos());
        byte[] tampered = grant(9L, 1, 1500);
        // Offset 80 - 40 = 40 is the first lease byte, inside the 48 signed bytes, so the MAC no
        // longer matches.
        tampered[tampered.length - 40] ^= 1;
        assertEquals("authorization response MAC invalid", parse(tampered));
        // 30_001 ms, one past 30 s, is refused as a lease even though the MAC is valid.
        assertEquals("authorization response lease invalid", parse(grant(9L, 1, 30_001)));
        // A 500 ms lease puts the deadline at 5_500_000_000 ns, equal to the last time passed to
        // parse, and the test expects this to count as late.
        assertEquals("authorization response arrived after deadline", parse(grant(9L, 1, 500)));
        // A well-signed grant for another request answers someone else.
        assertNull(parse(grant(8L, 1, 1500)));
    }

    private void connectManaged(String id) throws Exception {
        forwardSecretInit(id);
        call("connectTunnel", "{'session_id':'" + id + "','session_name':'managed','address':'10.8.0.9','prefix_length':24,'routes':[{'address':'0.0.0.0','prefix_length':0}],"
            + "'packet_transport':'udp_dev','data_plane_protocol':'server_data_plane_v0','packet_transport_udp_host':'127.0.0.1','packet_transport_udp_port':"
            + var("data_port") + ",'packet_transport_udp_receive_buffer_bytes':65535,'packet_transport_udp_socket_timeout_ms':1000}");
    }

    private long interruptions(String reason) {
        // Matches by substring, so android_authorization also counts android_authorization_expired
        // events.
        return app.events().stream().filter(e -> e[0].equals("GalriLinBridgeSessionInterrupted") && e[1].contains(reason)).count();
    }

    @Test
    public void managedTunnelRenewsItsLeaseAndEndsWhenTheLeaseRunsOut() throws Exception {
        connectManaged("cp-managed");
        app.idle(4000); // past the first 2.5 s lease: only renewals keep the tunnel up
        // The payload read back through the tunnel after the first lease has passed shows that the
        // data path survived renewal.
        assertEquals("after renewal", app.udp("after renewal").getString("payload"));
        assertEquals(0, interruptions("android_authorization"));
        // The first tunnel is closed before the second managed session connects.
        call("disconnectTunnel", "{'session_id':'cp-managed'}");
        // For an id under the lapsing prefix, 3 s of idling against the 2.5 s lease must raise
        // exactly one expiry interruption.
        connectManaged(var("lapsing_session_prefix") + "cp");
        app.idle(3000);
        assertEquals(1, interruptions("android_authorization_expired"));
    }
}
