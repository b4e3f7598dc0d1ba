/*
 * Robolectric tests of the tunnel service through the app harness. Each connecting test grants
 * consent, opens a session with sessionInit, and connects with a tunnel config that differs only
 * in its transport fields, then reads getTunnelDataPlaneStatus. They cover udp_dev with both
 * data-plane protocols and the scaffold_drop transport that a connect without transport fields
 * gets. They also check that revoking the VPN reaches JavaScript as a session-interrupted event,
 * and that a refused consent or a failed start leaves no transport.
 */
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
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
        app.consent(true);
    }

    private Object call(String method, String singleQuoted) throws Exception {
        return app.call(method, singleQuoted.replace('\'', '"'));
    }

    /** A session without a control host, then connectTunnel with the given transport fields. */
    private String connect(String id, String transport) throws Exception {
        // Every connect opens its session with the same user, device and nonce; only the id
        // changes.
        call("sessionInit", "{'session_id':'" + id + "','user_id':'g-tunnel','device_id':'android-guest','client_nonce':7}");
        // The transport text is spliced in before the closing brace, so it must be empty or start
        // with a comma, as udpDev's result does.
        return ((JSONObject) call("connectTunnel", "{'session_id':'" + id + "','session_name':'test','address':'10.8.0.2','prefix_length':24,"
            + "'routes':[{'address':'0.0.0.0','prefix_length':0}],'excluded_ipv4_routes':[{'address':'192.168.0.0','prefix_length':16}],"
            + "'dns_servers':['10.8.0.1'],'mtu':1400,'excluded_app_package_ids':['com.example.absent']" + transport + "}")).getString("state");
    }

    private String udpDev(String protocol, String bufferBytes) {
        // The port and bufferBytes are inserted unquoted, so passing "null" yields a JSON null
        // rather than a string, which the failed-start test relies on.
        return ",'packet_transport':'udp_dev','data_plane_protocol':'" + protocol + "','packet_transport_udp_host':'127.0.0.1','packet_transport_udp_port':"
            + app.variables().get("data_port") + ",'packet_transport_udp_receive_buffer_bytes':" + bufferBytes + ",'packet_transport_udp_socket_timeout_ms':1000";
    }

    private JSONObject status() throws Exception {
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    private String disconnect(String id) throws Exception {
        return ((JSONObject) call("disconnectTunnel", "{'session_id':'" + id + "'}")).getString("state");
    }

    @Test
    public void udpDevCarriesPacketsBothWaysWithEachProtocol() throws Exception {
        for (String protocol : new String[] {"raw_udp_dev", "server_data_plane_v0"}) {
            assertEquals("connected", connect(protocol, udpDev(protocol, "65535")));
            assertEquals("ping", app.udp("ping").getString("payload"));
            JSONObject status = status();
            // Only server_data_plane_v0 seals packets for the server, so
            // packets_protected_for_server is 1 there and 0 for raw_udp_dev.
            int sealed = protocol.equals("server_data_plane_v0") ? 1 : 0;
            assertEquals("1 1 " + sealed, status.getInt("packets_from_device") + " " + status.getInt("packets_to_device") + " " + status.getInt("packets_protected_for_server"));
            // Each protocol's tunnel is torn down before the next one connects.
            assertEquals("disconnected", disconnect(protocol));
            assertFalse(status().getBoolean("running"));
        }
    }

    @Test
    public void scaffoldDropTakesPacketsWhileHoldingTheCpuLock() throws Exception {
        assertEquals("connected", connect("scaffold-1", ""));
        // getLatestWakeLock returns the newest wake lock created in the process, which here is the
        // one made while connecting.
        PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpuLock.isHeld());
        // Without transport fields the packet is dropped, so app.udp gets no reply and returns
        // null, and the drop shows up in packets_dropped_before_transport.
        assertNull(app.udp("dropped"));
        JSONObject status = status();
        assertEquals("scaffold_drop 1", status.getString("transport") + " " + status.getInt("packets_dropped_before_transport"));
        disconnect("scaffold-1");
        assertFalse(status().getBoolean("running"));
        // Disconnecting releases the same lock that connecting acquired.
        assertFalse(cpuLock.isHeld());
    }

    private Object[] interruptions() {
        // Each event is a name and a JSON payload; only the session-interrupted payloads are kept.
        return app.events().stream().filter(e -> e[0].equals("GalriLinBridgeSessionInterrupted")).map(e -> e[1]).toArray();
    }

    @Test
    public void revokedTunnelReachesJavaScriptAsAnInterruption() throws Exception {
        connect("revoke-1", udpDev("raw_udp_dev", "65535"));
        // Android calls onRevoke when the user hands the VPN to another app.
        Field service = GalriLinService.class.getDeclaredField("service");
        service.setAccessible(true);
        ((GalriLinService) service.get(null)).onRevoke();
        JSONObject status = status();
        // After a revoke, the packet source reports reasserting.
        assertEquals("reasserting", status.getString("packet_source_status"));
        Object[] interruptions = interruptions();
        assertEquals(1, interruptions.length);
        JSONObject event = new JSONObject((String) interruptions[0]);
        assertEquals("revoke-1 android_vpn_revoked false", event.getString("session_id") + " " + event.getString("reason") + " " + event.getBoolean("retryable"));

        // Once a reload invalidates the bridge, the running service no longer reports into it.
        connect("revoke-2", udpDev("raw_udp_dev", "65535"));
        // revoke-2 is connected first, so a live service exists to be revoked; the count staying
        // at 1 shows its revoke was not reported.
        app.module().invalidate();
        ((GalriLinService) service.get(null)).onRevoke();
        app.idle(100);
        assertEquals(1, interruptions().length);
    }

    @Test
    public void refusedConsentAndAFailedStartLeaveNoTunnel() throws Exception {
        app.consent(false);
        // With consent refused, connectTunnel returns the state permission_denied instead of
        // throwing.
        assertEquals("permission_denied", connect("refused-1", udpDev("raw_udp_dev", "65535")));
        app.consent(true);
        try {
            // A null receive buffer makes the udp transport fail to become ready, which the
            // harness throws as a Rejected with ERR_TUNNEL_CONNECT_FAILED.
            connect("refused-1", udpDev("raw_udp_dev", "null"));
            fail("a transport without a receive buffer started");
        } catch (AppHarness.Rejected rejected) {
            assertEquals("ERR_TUNNEL_CONNECT_FAILED: Android VPN tunnel startup failed: android_udp_transport_not_ready", rejected.code + ": " + rejected.message);
        }
        // transport is none: neither the refused attempt nor the failed one left a transport
        // behind.
        assertEquals("none", status().getString("transport"));
    }
}
