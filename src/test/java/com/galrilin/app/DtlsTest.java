/*
 * Robolectric tests of the DTLS packet transport, driven through an app harness that grants
 * consent and calls the app's bridge methods by name with JSON text. Each test that connects first
 * ensures a device key pair for the device id it uses. It then passes connectTunnel an input that
 * dtlsInput builds from a fixed template, the harness's DTLS port and certificate, and per-test
 * overrides. Results are read from the connect state, from the code and message of a thrown
 * Rejected, or from getTunnelDataPlaneStatus. One test verifies an enrollment proof's signature,
 * and another goes around the bridge through openDirectly to read the ready, reason and retryable
 * fields of a startup result.
 */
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
        // With consent refused, connectTunnel returns the state permission_denied instead of
        // connecting, as TunnelServiceTest shows.
        app.consent(true);
    }

    private Object call(String method, String singleQuoted) throws Exception {
        // Every apostrophe becomes a double quote, including one inside a value, so inputs written
        // here must not contain apostrophes.
        return app.call(method, singleQuoted.replace('\'', '"'));
    }

    /** connectTunnel's dtls_v3_forwarding input; each override replaces a field (null drops it). */
    private String dtlsInput(String id, String... overrides) throws Exception {
        // org.json accepts single-quoted names and strings, so this template needs no replace.
        JSONObject input = new JSONObject("{'packet_transport':'dtls_v3_forwarding','session_name':'dtls','address':'10.9.0.2','prefix_length':24,"
            + "'routes':[{'address':'0.0.0.0','prefix_length':0}],'dtls_user_id':'u-dtls','dtls_device_id':'dtls-device','dtls_credential_id':'cred-dtls',"
            + "'dtls_node':'local','dtls_entry':'loopback','dtls_carrier':'udp','dtls_identity':'" + IDENTITY + "'}");
        // The port and certificate come from the harness's variables, so each run targets the
        // endpoint the harness reports.
        input.put("session_id", id).put("dtls_ports", app.variables().get("dtls_port")).put("dtls_certificate", app.variables().get("dtls_certificate"));
        // Overrides come as name, value pairs, e.g. ("dtls_node", "elsewhere"); an odd count
        // throws ArrayIndexOutOfBoundsException. org.json's put with a null value removes the key,
        // so ("dtls_credential_id", null) leaves the field out entirely.
        for (int i = 0; i < overrides.length; i += 2) input.put(overrides[i], overrides[i + 1]);
        return input.toString();
    }

    private String startFailure(String input) throws Exception {
        try {
            // Here a successful start is the failure case: fail throws an AssertionError, which
            // the Rejected catch does not take.
            app.call("connectTunnel", input);
            fail("connectTunnel started: " + input);
            return null;
        } catch (AppHarness.Rejected rejected) {
            // Gives the "CODE: message" form that the assertions compare against.
            return rejected.code + ": " + rejected.message;
        }
    }

    private JSONObject status() throws Exception {
        // The harness idles for 100 first, so the status reflects work still pending from earlier
        // calls.
        app.idle(100);
        return (JSONObject) app.call("getTunnelDataPlaneStatus", "");
    }

    @Test
    public void dtlsTunnelCarriesPacketsBothWays() throws Exception {
        call("ensureDeviceCredentialKeyPair", "{'device_id':'dtls-device'}");
        assertEquals("connected", ((JSONObject) app.call("connectTunnel", dtlsInput("dtls-1"))).getString("state"));
        // One echoed datagram; the status below counts it as one packet from the device and one to
        // it.
        assertEquals("ping", app.udp("ping").getString("payload"));
        JSONObject status = status();
        // A single comparison covers all three values: dtls_v3_udp as the transport, then 1 and 1
        // for the one echo.
        assertEquals("dtls_v3_udp 1 1", status.getString("transport") + " " + status.getInt("packets_from_device") + " " + status.getInt("packets_to_device"));
        call("disconnectTunnel", "{'session_id':'dtls-1'}");
        assertFalse(status().getBoolean("running"));
    }

    @Test
    public void enrollmentProofVerifiesWithTheDevicesPublicKey() throws Exception {
        JSONObject keyPair = (JSONObject) call("ensureDeviceCredentialKeyPair", "{'device_id':'enrolled-1'}");
        // The key-pair call returns a JSONObject, but the proof comes back as JSON text and is
        // parsed here.
        JSONObject proof = new JSONObject((String) call("createAndroidDtlsEnrollmentProof", "{'device_id':'enrolled-1','challenge':'c-42'}"));
        Base64.Decoder base64 = Base64.getUrlDecoder();
        // The proof's public_key is base64url DER SubjectPublicKeyInfo, which X509EncodedKeySpec
        // parses below. Its last 65 bytes are the uncompressed point: one prefix byte plus two
        // 32-byte coordinates.
        byte[] der = base64.decode(proof.getString("public_key"));
        // A P-256 key's DER ends with the X9.63 point that ensureDeviceCredentialKeyPair reported.
        assertArrayEquals(base64.decode(keyPair.getString("public_key")), Arrays.copyOfRange(der, der.length - 65, der.length));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
        // The signed message is the fixed label, the challenge and a trailing false, joined by
        // newlines. Any change to that layout in the app makes this verification fail.
        verifier.update("dtlsv3-android-enrollment-v1\nc-42\nfalse".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(base64.decode(proof.getString("signature"))));
    }

    @Test
    public void connectAndroidDtlsRefusesBadConfiguration() throws Exception {
        call("ensureDeviceCredentialKeyPair", "{'device_id':'dtls-device'}");
        // Each pair breaks one rule: a missing credential id, a carrier other than udp, or a
        // device id with a space. All three give the same message, so override[0] serves as the
        // assertion message to show which case failed.
        for (String[] override : new String[][] {{"dtls_credential_id", null}, {"dtls_carrier", "tcp"}, {"dtls_device_id", "bad id"}}) {
            assertEquals(override[0], "ERR_DTLS_CONFIG: Android DTLS connection configuration is invalid", startFailure(dtlsInput("dtls-config", override)));
        }
        // Accepted by the bridge, but the profiles hold no such node: the session cannot be opened.
        assertEquals("ERR_TUNNEL_CONNECT_FAILED: Android VPN tunnel startup failed: android_dtls_session_unavailable",
            startFailure(dtlsInput("dtls-node", "dtls_node", "elsewhere")));
        // A refused start leaves no running data plane.
        assertFalse(status().getBoolean("running"));
    }

    /** A start through the provider as the service makes it, with the device key of deviceId. */
    private PacketTransportStartupResult openDirectly(String deviceId, String identity, String ports) throws Exception {
        // The alias is rapido_device_credential_ followed by the unpadded base64url of the device
        // id, e.g. "dtls-b" gives rapido_device_credential_ZHRscy1i.
        String alias = "rapido_device_credential_" + Base64.getUrlEncoder().withoutPadding().encodeToString(deviceId.getBytes(StandardCharsets.UTF_8));
        DtlsConfig config = new DtlsConfig("local", "udp", "loopback", ports, identity, app.variables().get("dtls_certificate"), alias);
        Transport transport = TransportProviderFactory.INSTANCE.createProvider()
            .openSession(RuntimeEnvironment.getApplication(), config, null, fd -> true, (reason, retryable) -> Unit.INSTANCE);
        PacketTransportStartupResult result = transport.open("direct", (sessionId, packet, length) -> null);
        // The session is released before the result is returned, so each call leaves nothing open.
        transport.release("direct");
        return result;
    }

    @Test
    public void aRefusedSignatureFailsTheStartWithoutRetry() throws Exception {
        String identity = "AQEBAQEBAQEBAQEBAQEBAQ";
        call("ensureDeviceCredentialKeyPair", "{'device_id':'dtls-a'}");
        call("ensureDeviceCredentialKeyPair", "{'device_id':'dtls-b'}");
        // The identity belongs to dtls-a's key once that key has proved it; dtls-b's signature is refused for it.
        app.call("connectTunnel", dtlsInput("owner", "dtls_device_id", "dtls-a", "dtls_identity", identity));
        call("disconnectTunnel", "{'session_id':'owner'}");
        PacketTransportStartupResult refused = openDirectly("dtls-b", identity, app.variables().get("dtls_port"));
        // A refused signature gives a result that is not ready and not retryable, unlike the
        // silent-port case below.
        assertEquals("false android_dtls_start_failed false", refused.getReady() + " " + refused.getReason() + " " + refused.getRetryable());
        // Where no node answers, another try may succeed.
        int silentPort;
        // Binding port 0 gets a free loopback port, and closing the socket at once leaves that
        // port with nothing listening.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            silentPort = socket.getLocalPort();
        }
        assertTrue(openDirectly("dtls-a", identity, String.valueOf(silentPort)).getRetryable());
    }
}
