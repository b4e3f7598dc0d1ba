package com.galrilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.runner.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class DtlsTest {
    private static final String IDENTITY = "AAECAwQFBgcICQoLDA0ODw";
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
        app.consent(true);
    }

    /** connectTunnel's dtls_v3_forwarding input; each override replaces a field ("null" drops it). */
    private String dtlsInput(String id, String... overrides) throws Exception {
        JSONObject input = new JSONObject("{\"packet_transport\":\"dtls_v3_forwarding\",\"session_name\":\"dtls\",\"address\":\"10.9.0.2\","
            + "\"prefix_length\":24,\"routes\":[{\"address\":\"0.0.0.0\",\"prefix_length\":0}],\"dtls_user_id\":\"u-dtls\","
            + "\"dtls_device_id\":\"dtls-device\",\"dtls_credential_id\":\"cred-dtls\",\"dtls_node\":\"local\",\"dtls_entry\":\"loopback\","
            + "\"dtls_carrier\":\"udp\",\"dtls_identity\":\"" + IDENTITY + "\"}");
        input.put("session_id", id);
        input.put("dtls_ports", app.variables().get("dtls_port"));
        input.put("dtls_certificate", app.variables().get("dtls_certificate"));
        for (int i = 0; i < overrides.length; i += 2) {
            input.put(overrides[i], overrides[i + 1].equals("null") ? null : overrides[i + 1]);
        }
        return input.toString();
    }

    private String startFailure(String input) throws Exception {
        try {
            app.call("connectTunnel", input);
            fail("connectTunnel started: " + input);
            return null;
        } catch (AppHarness.Rejected rejected) {
            return rejected.code + ": " + rejected.message;
        }
    }

    private JSONObject status() throws Exception {
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    @Test
    public void dtlsTunnelCarriesPacketsBothWaysOverEachCarrier() throws Exception {
        app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dtls-device\"}");
        for (String carrier : new String[] {"udp", "wss"}) {
            String id = "dtls-" + carrier;
            String port = app.variables().get(carrier.equals("udp") ? "dtls_port" : "dtls_wss_port");
            JSONObject connected = (JSONObject) app.call("connectTunnel", dtlsInput(id, "dtls_carrier", carrier, "dtls_ports", port));
            assertEquals("connected", connected.getString("state"));
            assertEquals("ping over " + carrier, app.udp("ping over " + carrier).getString("payload"));
            JSONObject status = status();
            assertEquals("dtls_v3_" + carrier, status.getString("transport"));
            assertEquals(1, status.getInt("packets_from_device"));
            assertEquals(1, status.getInt("packets_to_device"));
            app.call("disconnectTunnel", "{\"session_id\":\"" + id + "\"}");
            assertFalse(status().getBoolean("running"));
        }
    }

    @Test
    public void enrollmentProofVerifiesWithTheDevicesPublicKey() throws Exception {
        JSONObject keyPair = (JSONObject) app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"enrolled-1\"}");
        String proofText = (String) app.call("createAndroidDtlsEnrollmentProof", "{\"device_id\":\"enrolled-1\",\"challenge\":\"c-42\"}");
        JSONObject proof = new JSONObject(proofText);
        Base64.Decoder base64 = Base64.getUrlDecoder();
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(base64.decode(proof.getString("public_key"))));
        // The key in the proof is the device key that ensureDeviceCredentialKeyPair reported (X9.63: 04 || x || y).
        byte[] x963 = base64.decode(keyPair.getString("public_key"));
        assertArrayEquals(unsigned(key.getW().getAffineX().toByteArray()), Arrays.copyOfRange(x963, 1, 33));
        assertArrayEquals(unsigned(key.getW().getAffineY().toByteArray()), Arrays.copyOfRange(x963, 33, 65));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update("dtlsv3-android-enrollment-v1\nc-42\nfalse".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(base64.decode(proof.getString("signature"))));
        assertEquals("c-42", proof.getString("challenge"));
        // A device that has no key yet gets no proof.
        try {
            app.call("createAndroidDtlsEnrollmentProof", "{\"device_id\":\"never-enrolled\",\"challenge\":\"c-43\"}");
            fail("proof without a device key");
        } catch (AppHarness.Rejected rejected) {
            assertEquals("ERR_DTLS_ENROLLMENT", rejected.code);
        }
    }

    private static byte[] unsigned(byte[] value) {
        byte[] out = new byte[32];
        int length = Math.min(value.length, 32);
        System.arraycopy(value, value.length - length, out, 32 - length, length);
        return out;
    }

    @Test
    public void connectAndroidDtlsRefusesBadConfiguration() throws Exception {
        app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dtls-device\"}");
        String[][] refused = {
            {"dtls_carrier", "tcp"},
            {"dtls_identity", IDENTITY.substring(1)},
            {"dtls_certificate", "MIIB"},
            {"dtls_credential_id", "null"},
            {"dtls_device_id", "android-guest"},
            {"dtls_device_id", "bad id"},
        };
        for (String[] override : refused) {
            assertEquals(String.join("=", override), "ERR_DTLS_CONFIG: Android DTLS connection configuration is invalid",
                startFailure(dtlsInput("dtls-config", override)));
        }
        // Accepted by the bridge, but the profiles hold no such node: the session cannot be opened.
        assertEquals("ERR_TUNNEL_CONNECT_FAILED: Android VPN tunnel startup failed: android_dtls_session_unavailable",
            startFailure(dtlsInput("dtls-node", "dtls_node", "elsewhere")));
        assertFalse(status().getBoolean("running"));
    }

    /** A start through the provider as the service makes it, with the device key of deviceId. */
    private PacketTransportStartupResult openDirectly(String deviceId, String identity, String ports) throws Exception {
        String alias = "rapido_device_credential_" + Base64.getUrlEncoder().withoutPadding().encodeToString(deviceId.getBytes(StandardCharsets.UTF_8));
        DtlsConfig config = new DtlsConfig("local", "udp", "loopback", ports, identity, app.variables().get("dtls_certificate"), alias);
        Transport transport = TransportProviderFactory.INSTANCE.createProvider()
            .openSession(RuntimeEnvironment.getApplication(), config, null, fd -> true, (reason, retryable) -> Unit.INSTANCE);
        PacketTransportStartupResult result = transport.open("direct", (sessionId, packet, length) -> null);
        transport.release("direct");
        return result;
    }

    @Test
    public void aRefusedSignatureFailsTheStartWithoutRetry() throws Exception {
        String identity = "AQEBAQEBAQEBAQEBAQEBAQ";
        app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dtls-a\"}");
        app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dtls-b\"}");
        // The identity belongs to dtls-a's key once that key has proved it; dtls-b's signature is refused for it.
        app.call("connectTunnel", dtlsInput("owner", "dtls_device_id", "dtls-a", "dtls_identity", identity));
        app.call("disconnectTunnel", "{\"session_id\":\"owner\"}");
        assertEquals("ERR_TUNNEL_CONNECT_FAILED: Android VPN tunnel startup failed: android_dtls_start_failed",
            startFailure(dtlsInput("other", "dtls_device_id", "dtls-b", "dtls_identity", identity)));
        PacketTransportStartupResult refused = openDirectly("dtls-b", identity, app.variables().get("dtls_port"));
        assertFalse(refused.getReady());
        assertEquals("android_dtls_start_failed", refused.getReason());
        assertFalse(refused.getRetryable());
        // Where no node answers, another try may succeed.
        int silentPort;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            silentPort = socket.getLocalPort();
        }
        assertTrue(openDirectly("dtls-a", identity, String.valueOf(silentPort)).getRetryable());
    }
}
