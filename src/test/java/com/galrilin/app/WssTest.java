package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.runner.AppHarness;
import com.galrilin.servers.StandInServers;
import com.galrilin.servers.WssEndpoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class WssTest {
    private final List<String> lateFailures = new ArrayList<>();

    private AppHarness connectedApp(String id) throws Exception {
        AppHarness app = AppHarness.start();
        app.consent(true);
        app.call("sessionInit", "{\"session_id\":\"" + id + "\",\"user_id\":\"g-wss\",\"device_id\":\"android-guest\",\"client_nonce\":11}");
        JSONObject connected = (JSONObject) app.call("connectTunnel", "{\"session_id\":\"" + id + "\",\"session_name\":\"wss\",\"address\":\"10.9.0.2\","
            + "\"prefix_length\":24,\"routes\":[{\"address\":\"0.0.0.0\",\"prefix_length\":0}],\"packet_transport\":\"wss\","
            + "\"data_plane_protocol\":\"server_data_plane_v0\",\"packet_transport_wss_url\":\"" + app.variables().get("wss_url") + "\","
            + "\"packet_transport_wss_subprotocol\":\"" + WssEndpoint.SUBPROTOCOL + "\",\"packet_transport_wss_connect_timeout_ms\":3000,"
            + "\"packet_transport_wss_max_message_bytes\":2048,\"packet_transport_udp_receive_buffer_bytes\":65535,"
            + "\"packet_transport_udp_socket_timeout_ms\":1000}");
        assertEquals("connected", connected.getString("state"));
        return app;
    }

    private JSONObject status(AppHarness app) throws Exception {
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    private WssUdpBridge bridge(String url, String subprotocol, int timeoutMs, boolean protect) {
        return new WssUdpBridge(url, subprotocol, timeoutMs, 100, socket -> protect, ShadowNetwork.newInstance(7), reason -> {
            lateFailures.add(reason);
            return Unit.INSTANCE;
        });
    }

    private String startupFailure(String url, String subprotocol, int timeoutMs, boolean protect) {
        WssUdpBridge bridge = bridge(url, subprotocol, timeoutMs, protect);
        assertNull(bridge.start());
        bridge.close();
        return bridge.getFailureReason();
    }

    /** An IPv4 UDP packet that the data-plane stand-in echoes (raw_udp_dev). */
    private static DatagramPacket ipv4Udp(int payloadBytes, int port) {
        byte[] packet = new byte[28 + payloadBytes];
        packet[0] = 0x45;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[9] = 17;
        packet[24] = (byte) ((8 + payloadBytes) >> 8);
        packet[25] = (byte) (8 + payloadBytes);
        return new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port);
    }

    @Test
    public void wssTunnelCarriesPacketsBothWays() throws Exception {
        AppHarness app = connectedApp("wss-1");
        JSONObject reply = app.udp("over the websocket");
        assertEquals("over the websocket", reply.getString("payload"));
        assertEquals("127.0.0.1:" + app.variables().get("data_port"), reply.getString("from"));
        assertEquals("over the websocket, again", app.udp("over the websocket, again").getString("payload"));
        JSONObject status = status(app);
        assertTrue(status.getBoolean("running"));
        assertEquals("wss", status.getString("transport"));
        assertEquals(2, status.getInt("packets_from_device"));
        assertEquals(2, status.getInt("packets_to_device"));
        assertEquals(2, status.getInt("packets_protected_for_server"));
        assertEquals("disconnected", ((JSONObject) app.call("disconnectTunnel", "{\"session_id\":\"wss-1\"}")).getString("state"));
        assertFalse(status(app).getBoolean("running"));
    }

    @Test
    public void endpointClosingMidSessionReachesJavaScriptAsAnInterruption() throws Exception {
        AppHarness app = connectedApp("wss-2");
        assertNotNull(app.udp("before the close"));
        WssEndpoint.closeSessions();
        JSONObject status = status(app);
        List<JSONObject> interruptions = new ArrayList<>();
        for (String[] event : app.events()) {
            if (event[0].equals("GalriLinBridgeSessionInterrupted")) interruptions.add(new JSONObject(event[1]));
        }
        assertEquals(1, interruptions.size());
        assertEquals("wss-2", interruptions.get(0).getString("session_id"));
        assertEquals("android_wss_endpoint_closed", interruptions.get(0).getString("reason"));
        assertTrue(interruptions.get(0).getBoolean("retryable"));
        assertFalse(status.getBoolean("running"));
    }

    @Test
    public void startupFailuresAreNamedByTheirStage() throws Exception {
        String url = StandInServers.startAll().get("wss_url");
        String sub = WssEndpoint.SUBPROTOCOL;
        assertEquals("android_wss_validation_failed", startupFailure(url.replace("ws:", "http:"), sub, 2000, true));
        assertEquals("android_wss_validation_failed", startupFailure(url, "two words", 2000, true));
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        assertEquals("android_wss_connect_failed", startupFailure("ws://127.0.0.1:" + closedPort + "/x", sub, 2000, true));
        assertEquals("android_wss_socket_protection_failed", startupFailure(url, sub, 2000, false));
        // Refused upgrade: another path is not found; an upgrade without our subprotocol is refused here.
        assertEquals("android_wss_upgrade_failed", startupFailure(url.replace(WssEndpoint.PATH, "/elsewhere"), sub, 2000, true));
        assertEquals("android_wss_upgrade_failed", startupFailure(url, "other-protocol", 2000, true));
        // An endpoint that takes the connection and never answers: the connect timeout holds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long started = System.nanoTime();
            assertEquals("android_wss_upgrade_timeout", startupFailure("ws://127.0.0.1:" + silent.getLocalPort() + "/x", sub, 300, true));
            assertTrue((System.nanoTime() - started) / 1_000_000 < 1500);
        }
        assertEquals(List.of(), lateFailures);
    }

    @Test
    public void datagramOverTheMessageLimitIsRefused() throws Exception {
        WssUdpBridge bridge = bridge(StandInServers.startAll().get("wss_url"), WssEndpoint.SUBPROTOCOL, 2000, true);
        Integer port = bridge.start();
        assertNotNull(bridge.getFailureReason(), port);
        try (DatagramSocket app = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            app.setSoTimeout(3000);
            app.send(ipv4Udp(101 - 28, port));
            app.send(ipv4Udp(100 - 28, port));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            app.receive(reply);
            assertEquals(100, reply.getLength());
            assertTrue(bridge.isHealthy());
        } finally {
            bridge.close();
        }
        assertFalse(bridge.isHealthy());
        assertEquals(List.of(), lateFailures);
    }
}
