package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.PowerManager;

import com.facebook.react.runner.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
        app.consent(true);
    }

    private String session(String id) throws Exception {
        app.call("sessionInit", "{\"session_id\":\"" + id + "\",\"user_id\":\"g-tunnel\",\"device_id\":\"android-guest\",\"client_nonce\":7}");
        return id;
    }

    private JSONObject connect(String id, String transport) throws Exception {
        return (JSONObject) app.call("connectTunnel", "{\"session_id\":\"" + id + "\",\"session_name\":\"test\",\"address\":\"10.8.0.2\",\"prefix_length\":24,"
            + "\"routes\":[{\"address\":\"0.0.0.0\",\"prefix_length\":0}],\"excluded_ipv4_routes\":[{\"address\":\"192.168.0.0\",\"prefix_length\":16}],"
            + "\"dns_servers\":[\"10.8.0.1\"],\"mtu\":1400,\"excluded_app_package_ids\":[\"com.example.absent\"]" + transport + "}");
    }

    private String udpDev(String protocol, String bufferBytes) {
        return ",\"packet_transport\":\"udp_dev\",\"data_plane_protocol\":\"" + protocol + "\",\"packet_transport_udp_host\":\"127.0.0.1\","
            + "\"packet_transport_udp_port\":" + app.variables().get("data_port") + ",\"packet_transport_udp_receive_buffer_bytes\":" + bufferBytes
            + ",\"packet_transport_udp_socket_timeout_ms\":1000";
    }

    private JSONObject status() throws Exception {
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    @Test
    public void udpDevCarriesPacketsBothWaysWithEachProtocol() throws Exception {
        for (String protocol : new String[] {"raw_udp_dev", "server_data_plane_v0"}) {
            String id = session("udp-" + protocol);
            assertEquals("connected", connect(id, udpDev(protocol, "65535")).getString("state"));
            JSONObject reply = app.udp("ping " + protocol);
            assertEquals("ping " + protocol, reply.getString("payload"));
            assertEquals("127.0.0.1:" + app.variables().get("data_port"), reply.getString("from"));
            JSONObject status = status();
            assertTrue(status.getBoolean("running"));
            assertEquals("udp_dev", status.getString("transport"));
            assertEquals(1, status.getInt("packets_from_device"));
            assertEquals(1, status.getInt("packets_to_device"));
            assertEquals(status.getLong("bytes_from_device"), status.getLong("bytes_to_device"));
            assertEquals(protocol.equals("server_data_plane_v0") ? 1 : 0, status.getInt("packets_protected_for_server"));
            assertEquals("disconnected", ((JSONObject) app.call("disconnectTunnel", "{\"session_id\":\"" + id + "\"}")).getString("state"));
            assertFalse(status().getBoolean("running"));
        }
    }

    @Test
    public void scaffoldDropTakesPacketsAndDisconnectReturnsTheFinalCounters() throws Exception {
        String id = session("scaffold-1");
        assertEquals("connected", connect(id, "").getString("state"));
        PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpuLock.isHeld());
        assertNull(app.udp("dropped"));
        assertEquals("scaffold_drop", status().getString("transport"));
        GalriLinDataPlaneStats stats = GalriLinService.Companion.disconnect(RuntimeEnvironment.getApplication(), id);
        assertEquals(1, stats.getPacketsFromDevice());
        assertEquals(1, stats.getPacketsDroppedBeforeTransport());
        assertEquals(0, stats.getPacketsToDevice());
        assertFalse(status().getBoolean("running"));
        assertFalse(cpuLock.isHeld());
    }

    @Test
    public void revokedTunnelReachesJavaScriptAsAnInterruption() throws Exception {
        String id = session("revoke-1");
        connect(id, udpDev("raw_udp_dev", "65535"));
        // Android calls onRevoke when the user hands the VPN to another app.
        Field running = GalriLinService.class.getDeclaredField("service");
        running.setAccessible(true);
        ((GalriLinService) running.get(null)).onRevoke();
        JSONObject status = status();
        List<String> interruptions = new ArrayList<>();
        for (String[] event : app.events()) {
            if (event[0].equals("GalriLinBridgeSessionInterrupted")) interruptions.add(event[1]);
        }
        assertEquals(1, interruptions.size());
        JSONObject event = new JSONObject(interruptions.get(0));
        assertEquals(id, event.getString("session_id"));
        assertEquals("android_vpn_revoked", event.getString("reason"));
        assertFalse(event.getBoolean("retryable"));
        assertFalse(status.getBoolean("running"));
        assertEquals("reasserting", status.getString("packet_source_status"));
        app.call("disconnectTunnel", "{\"session_id\":\"" + id + "\"}");
        assertFalse(status().has("packet_source_status"));
    }

    @Test
    public void refusedConsentAndAFailedStartLeaveNoTunnel() throws Exception {
        String id = session("refused-1");
        app.consent(false);
        assertEquals("permission_denied", connect(id, udpDev("raw_udp_dev", "65535")).getString("state"));
        app.consent(true);
        try {
            connect(id, udpDev("raw_udp_dev", "null"));
            fail("a transport without a receive buffer started");
        } catch (AppHarness.Rejected rejected) {
            assertEquals("ERR_TUNNEL_CONNECT_FAILED", rejected.code);
            assertEquals("Android VPN tunnel startup failed: android_udp_transport_not_ready", rejected.message);
        }
        JSONObject status = status();
        assertFalse(status.getBoolean("running"));
        assertEquals("none", status.getString("transport"));
    }

    @Test
    public void aDisconnectThatOvertakesTheStartLeavesNothingRunningOrReported() throws Exception {
        List<String> reports = new ArrayList<>();
        GalriLinService.Companion.setSessionListener(new ErrorReporter() {
            @Override
            public void reportError(String sessionId, String reason) {
                reports.add(sessionId + " " + reason);
            }

            @Override
            public void reportWarning(String sessionId) {
                reports.add(sessionId);
            }
        });
        TunnelConfig config = new TunnelConfig("overtaken-1", "test", "scaffold_drop", "raw_udp_dev", null, null, null, null, null, null, null, null,
            "g-tunnel", "android-guest", "", 7L, 1L, 0, 0, 0, 0, "", "", "10.8.0.2", 24, List.of(new TunnelRoute("0.0.0.0", 0)), List.of(), List.of(),
            null, List.of(), 0L, null);
        GalriLinService.Companion.connect(RuntimeEnvironment.getApplication(), config);
        assertNull(GalriLinService.Companion.disconnect(RuntimeEnvironment.getApplication(), "overtaken-1"));
        app.idle(500);
        assertEquals(List.of(), reports);
        assertFalse(GalriLinService.Companion.currentStatus().getRunning());
        Field running = GalriLinService.class.getDeclaredField("service");
        running.setAccessible(true);
        assertNull(running.get(null));
    }
}
