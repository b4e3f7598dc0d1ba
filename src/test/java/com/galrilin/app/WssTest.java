/*
 * Tests the WebSocket packet transport. connectedApp starts the harness, grants consent and
 * connects a tunnel that carries server_data_plane_v0 packets over the endpoint at the harness's
 * wss_url. The tests then echo a datagram, close the endpoint in the middle of a session, and
 * check the event JavaScript receives. A separate test builds WssUdpBridge directly and checks the
 * reason it records when startup fails at each stage: URL validation, socket protection, TCP
 * connect, the subprotocol upgrade, and the upgrade timeout.
 */
package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.facebook.react.runner.AppHarness;
import com.galrilin.servers.StandInServers;
import com.galrilin.servers.WssEndpoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.ServerSocket;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class WssTest {
    private AppHarness connectedApp(String id) throws Exception {
        AppHarness app = AppHarness.start();
        app.consent(true);
        app.call("sessionInit", ("{'session_id':'" + id + "','user_id':'g-wss','device_id':'android-guest','client_nonce':11}").replace('\'', '"'));
        // Only the id and the URL vary between calls. The subprotocol must be
        // WssEndpoint.SUBPROTOCOL, because any other fails at the upgrade, as
        // startupFailuresAreNamedByTheirStage shows.
        JSONObject connected = (JSONObject) app.call("connectTunnel", ("{'session_id':'" + id + "','session_name':'wss','address':'10.9.0.2','prefix_length':24,"
            + "'routes':[{'address':'0.0.0.0','prefix_length':0}],'packet_transport':'wss','data_plane_protocol':'server_data_plane_v0',"
            + "'packet_transport_wss_url':'" + app.variables().get("wss_url") + "','packet_transport_wss_subprotocol':'" + WssEndpoint.SUBPROTOCOL + "',"
            + "'packet_transport_wss_connect_timeout_ms':3000,'packet_transport_wss_max_message_bytes':2048,"
            + "'packet_transport_udp_receive_buffer_bytes':65535,'packet_transport_udp_socket_timeout_ms':1000}").replace('\'', '"'));
        assertEquals("connected", connected.getString("state"));
        return app;
    }

    private JSONObject status(AppHarness app) throws Exception {
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    /** The reason a bridge gives for not starting. */
    private String startupFailure(String url, String subprotocol, int timeoutMs, boolean protect) {
        // The protect callback returns the protect flag for every socket, so passing false forces
        // the socket-protection stage to fail.
        WssUdpBridge bridge = new WssUdpBridge(url, subprotocol, timeoutMs, 100, socket -> protect, ShadowNetwork.newInstance(7), reason -> Unit.INSTANCE);
        // getFailureReason is read after close, so closing keeps the recorded reason.
        assertNull(bridge.start());
        bridge.close();
        return bridge.getFailureReason();
    }

    @Test
    public void wssTunnelCarriesPacketsBothWays() throws Exception {
        AppHarness app = connectedApp("wss-1");
        assertEquals("over the websocket", app.udp("over the websocket").getString("payload"));
        JSONObject status = status(app);
        assertEquals("wss 1 1 1", status.getString("transport") + " " + status.getInt("packets_from_device") + " " + status.getInt("packets_to_device")
            + " " + status.getInt("packets_protected_for_server"));
        assertEquals("disconnected", ((JSONObject) app.call("disconnectTunnel", "{\"session_id\":\"wss-1\"}")).getString("state"));
        assertFalse(status(app).getBoolean("running"));
    }

    @Test
    public void endpointClosingMidSessionReachesJavaScriptAsAnInterruption() throws Exception {
        AppHarness app = connectedApp("wss-2");
        assertNotNull(app.udp("before the close"));
        // Closing every endpoint session stops the tunnel. Unlike a revoke, the resulting
        // interruption is retryable.
        WssEndpoint.closeSessions();
        assertFalse(status(app).getBoolean("running"));
        Object[] interruptions = app.events().stream().filter(e -> e[0].equals("GalriLinBridgeSessionInterrupted")).map(e -> e[1]).toArray();
        assertEquals(1, interruptions.length);
        JSONObject event = new JSONObject((String) interruptions[0]);
        assertEquals("wss-2 android_wss_endpoint_closed true", event.getString("session_id") + " " + event.getString("reason") + " " + event.getBoolean("retryable"));
    }

    @Test
    public void startupFailuresAreNamedByTheirStage() throws Exception {
        String url = StandInServers.startAll().get("wss_url");
        String sub = WssEndpoint.SUBPROTOCOL;
        // An http: URL is refused at validation.
        assertEquals("android_wss_validation_failed", startupFailure(url.replace("ws:", "http:"), sub, 2000, true));
        assertEquals("android_wss_socket_protection_failed", startupFailure(url, sub, 2000, false));
        int closedPort;
        // Binding port 0 with a backlog of 1 picks a free loopback port; once the probe closes, a
        // connect to that port is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        assertEquals("android_wss_connect_failed", startupFailure("ws://127.0.0.1:" + closedPort + "/x", sub, 2000, true));
        // The endpoint does not agree to other-protocol, so the upgrade stage fails.
        assertEquals("android_wss_upgrade_failed", startupFailure(url, "other-protocol", 2000, true));
        // An endpoint that takes the connection and never answers: the connect timeout holds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket stays open, so the TCP connect succeeds, but nothing answers the upgrade;
            // the 300 ms timeout bounds the wait.
            assertEquals("android_wss_upgrade_timeout", startupFailure("ws://127.0.0.1:" + silent.getLocalPort() + "/x", sub, 300, true));
        }
    }
}
