package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.function.UnaryOperator;

/** sessionInit, prepareForwardSecretHandshake and the managed tunnel against the stand-in control plane. */
@RunWith(RobolectricTestRunner.class)
public class ControlPlaneTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        System.setProperty("galrilin.servers.lease_ms", "2500");
        app = AppHarness.start();
        app.consent(true);
    }

    @After
    public void restoreLease() {
        System.clearProperty("galrilin.servers.lease_ms");
    }

    private String var(String name) {
        return app.variables().get(name);
    }

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** prepareForwardSecretHandshake trusting the given identity; returns the ephemeral key. */
    private String prepare(String keyId, String publicKey) throws Exception {
        JSONObject prepared = (JSONObject) app.call("prepareForwardSecretHandshake",
            json("{'trusted_server_static_key_id':'" + keyId + "','trusted_server_static_public_key':'" + publicKey + "'}"));
        return prepared.getString("noise_nk_client_ephemeral_public_key");
    }

    /** A forward-secret sessionInit for a managed user, through the given control port, pinning the given key id. */
    private JSONObject forwardSecretInit(String id, String keyId, int controlPort) throws Exception {
        String ephemeral = prepare(keyId, var("server_static_public_key"));
        return (JSONObject) app.call("sessionInit", json("{'session_id':'" + id + "','user_id':'u-managed','device_id':'device-fs','device_credential_id':'cred-fs',"
            + "'client_nonce':31,'transform_profiles':[0,1],'handshake_profiles':[2],'traffic_key_schedules':[2],'noise_nk_client_ephemeral_public_key':'" + ephemeral + "',"
            + "'forward_secret_server_static_key_id':'" + keyId + "','forward_secret_server_static_public_key':'" + var("server_static_public_key") + "',"
            + "'control_host':'127.0.0.1','control_port':" + controlPort + ",'control_timeout_ms':1500}"));
    }

    private JSONObject forwardSecretInit(String id) throws Exception {
        return forwardSecretInit(id, var("server_static_key_id"), Integer.parseInt(var("control_port")));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static void assertRejected(String code, String message, Call call) throws Exception {
        try {
            call.run();
        } catch (AppHarness.Rejected rejected) {
            assertEquals(code, rejected.code);
            assertEquals(message, rejected.message);
            return;
        }
        fail("not rejected: expected " + code + " " + message);
    }

    /**
     * A UDP relay in front of the stand-in control plane that passes each datagram through
     * rewrite (null drops it); returns its port.
     */
    private int relay(UnaryOperator<byte[]> rewrite) throws Exception {
        DatagramSocket front = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket back = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        back.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(var("control_port"))));
        SocketAddress[] client = new SocketAddress[1];
        Thread up = new Thread(() -> pump(front, back, rewrite, client, false));
        Thread down = new Thread(() -> pump(back, front, rewrite, client, true));
        up.setDaemon(true);
        down.setDaemon(true);
        up.start();
        down.start();
        return front.getLocalPort();
    }

    private static void pump(DatagramSocket from, DatagramSocket to, UnaryOperator<byte[]> rewrite, SocketAddress[] client, boolean toClient) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                from.receive(packet);
                if (!toClient) client[0] = packet.getSocketAddress();
                byte[] data = rewrite.apply(Arrays.copyOf(buffer, packet.getLength()));
                if (data != null) to.send(toClient ? new DatagramPacket(data, data.length, client[0]) : new DatagramPacket(data, data.length));
            }
        } catch (Exception ignored) {
        }
    }

    @Test
    public void plainAndForwardSecretSessionsNegotiateWithTheControlPlane() throws Exception {
        JSONObject plain = (JSONObject) app.call("sessionInit", json("{'session_id':'cp-plain','user_id':'plain-user','device_id':'device-a','client_nonce':21,"
            + "'transform_profiles':[0,1],'handshake_profiles':[0,1],'traffic_key_schedules':[0,1],'control_host':'127.0.0.1','control_port':" + var("control_port") + "}"));
        assertEquals("BinV1", plain.getString("selected_codec"));
        assertTrue(plain.getBoolean("policy_required"));
        assertEquals(1, plain.getInt("selected_transform_profile"));
        assertEquals(1, plain.getInt("selected_handshake_profile"));
        assertEquals(1, plain.getInt("selected_traffic_key_schedule"));
        assertFalse(plain.has("noise_nk_transcript_hash"));

        JSONObject secret = forwardSecretInit("cp-fs");
        assertEquals(2, secret.getInt("selected_handshake_profile"));
        assertEquals(2, secret.getInt("selected_traffic_key_schedule"));
        assertEquals(var("server_static_key_id"), secret.getString("noise_nk_server_static_key_id"));
        assertEquals(var("server_static_public_key"), secret.getString("noise_nk_server_static_public_key"));
        assertEquals(43, secret.getString("noise_nk_transcript_hash").length());
    }

    @Test
    public void sessionInitRefusesWhatItCannotTrust() throws Exception {
        String control = ",'control_host':'127.0.0.1','control_port':" + var("control_port") + "}";
        String plain = "{'session_id':'cp-refused','user_id':'plain-user','device_id':'device-a'";
        assertRejected("ERR_UNSUPPORTED_CODEC", "preferred_codec must be BinV1", () -> app.call("sessionInit", json(plain + ",'preferred_codec':'JsonV1'" + control)));
        assertRejected("ERR_UNSUPPORTED_TRANSFORM_PROFILE", "only transform profiles 0 and 1 are supported", () -> app.call("sessionInit", json(plain + ",'transform_profiles':[2]" + control)));
        assertRejected("ERR_UNSUPPORTED_HANDSHAKE_PROFILE", "handshake_profiles entries must be 0, 1, or 2", () -> app.call("sessionInit", json(plain + ",'handshake_profiles':[3]" + control)));
        assertRejected("ERR_PORTAL_AUTHORIZATION_REQUIRED", "managed Android session requires pinned forward-secret authorization",
            () -> app.call("sessionInit", json("{'session_id':'cp-refused','user_id':'u-managed','device_id':'device-a','handshake_profiles':[2],'traffic_key_schedules':[2]" + control)));
        // Offering forward secrecy without an ephemeral key: the server can only pick profile 1.
        assertRejected("ERR_CONTROL_HANDSHAKE", "forward-secret handshake downgrade rejected",
            () -> app.call("sessionInit", json(plain + ",'handshake_profiles':[1,2],'traffic_key_schedules':[1,2]" + control)));
        assertRejected("ERR_FORWARD_SECRET_TRUST", "trusted forward-secret server static public key is invalid", () -> prepare("key-1", "c2hvcnQ"));
        assertRejected("ERR_FORWARD_SECRET_TRUST", "trusted forward-secret server static identity is required", () -> prepare("", var("server_static_public_key")));
        // Pinned to another key id than the one the server presents.
        assertRejected("ERR_CONTROL_HANDSHAKE", "forward-secret server identity or transcript mismatch",
            () -> forwardSecretInit("cp-other-key", "another-key", Integer.parseInt(var("control_port"))));
        // The transcript hash altered on the way back (SessionReady is kind 7).
        int altered = relay(data -> {
            if (data[1] == 7) data[data.length - 3] ^= 1;
            return data;
        });
        assertRejected("ERR_CONTROL_HANDSHAKE", "forward-secret server identity or transcript mismatch",
            () -> forwardSecretInit("cp-transcript", var("server_static_key_id"), altered));
        // The grant request (kind 12) never reaches the server.
        int noGrant = relay(data -> data[1] == 12 ? null : data);
        assertRejected("ERR_CONTROL_HANDSHAKE", "first authorization grant timed out", () -> forwardSecretInit("cp-no-grant", var("server_static_key_id"), noGrant));
        assertRejected("ERR_CONTROL_HANDSHAKE", "portal_authorization_denied", () -> forwardSecretInit(var("refused_session_prefix") + "cp"));
    }

    private JSONObject connectManaged(String id) throws Exception {
        return (JSONObject) app.call("connectTunnel", json("{'session_id':'" + id + "','session_name':'managed','address':'10.8.0.9','prefix_length':24,"
            + "'routes':[{'address':'0.0.0.0','prefix_length':0}],'dns_servers':['10.8.0.1'],'mtu':1400,'packet_transport':'udp_dev',"
            + "'data_plane_protocol':'server_data_plane_v0','packet_transport_udp_host':'127.0.0.1','packet_transport_udp_port':" + var("data_port") + ","
            + "'packet_transport_udp_receive_buffer_bytes':65535,'packet_transport_udp_socket_timeout_ms':1000}"));
    }

    private long interruptions(String reason) {
        return app.events().stream().filter(e -> e[0].equals("GalriLinBridgeSessionInterrupted") && e[1].contains(reason)).count();
    }

    @Test
    public void managedTunnelRenewsItsLeaseAndEndsWhenTheLeaseRunsOut() throws Exception {
        forwardSecretInit("cp-managed");
        assertEquals("connected", connectManaged("cp-managed").getString("state"));
        assertEquals("before renewal", app.udp("before renewal").getString("payload"));
        app.idle(4000); // past the first 2.5 s lease: only renewals keep the tunnel up
        assertEquals("after renewal", app.udp("after renewal").getString("payload"));
        JSONObject status = (JSONObject) app.call("getTunnelDataPlaneStatus", "");
        assertTrue(status.getBoolean("running"));
        assertEquals(2, status.getInt("packets_protected_for_server"));
        assertEquals(0, interruptions("android_authorization"));
        app.call("disconnectTunnel", json("{'session_id':'cp-managed'}"));

        String lapsing = var("lapsing_session_prefix") + "cp";
        forwardSecretInit(lapsing);
        assertEquals("connected", connectManaged(lapsing).getString("state"));
        assertEquals("before expiry", app.udp("before expiry").getString("payload"));
        app.idle(3000);
        assertEquals(1, interruptions("android_authorization_expired"));
        assertFalse(((JSONObject) app.call("getTunnelDataPlaneStatus", "")).getBoolean("running"));
        app.call("disconnectTunnel", json("{'session_id':'" + lapsing + "'}"));
    }
}
