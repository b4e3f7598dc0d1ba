/*
 * Exercises the bridge's on-device jobs: device-key signatures, guest enrollment with key
 * attestation, encrypted storage, the launcher app list, network path reporting, VPN consent, the
 * root risk report and a launch-intent interruption. Signatures are checked independently of the
 * app. The test rebuilds each signed transcript itself, wraps the returned raw public point as a
 * JCA key with x963, and verifies it with SHA256withECDSA. Every payload goes through call as
 * single-quoted JSON, and refusals are matched by error code only.
 */
package com.galrilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runner.AppHarness;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The proof scheme is sent in each refresh request and repeated in the rebuilt transcript; a
     * different scheme string is refused.
     */
    private static final String SCHEME = "rapido-device-p256-sha256-v1";
    /**
     * A guest user id of 2 + 43 = 45 characters, unlike g-short, which is refused.
     */
    private static final String GUEST = "g-" + "A".repeat(43);
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    /** Calls the bridge with single-quoted JSON. */
    private Object call(String method, String singleQuoted) throws Exception {
        // No value sent this way can itself contain an apostrophe.
        return app.call(method, singleQuoted.replace('\'', '"'));
    }

    /**
     * Passes only if the call throws AppHarness.Rejected with this code; the message is not
     * compared.
     */
    private void refused(String code, String method, String json) throws Exception {
        try {
            call(method, json);
            fail(method + " accepted " + json);
        } catch (AppHarness.Rejected rejected) {
            assertEquals(code, rejected.code);
        }
    }

    @Test
    public void deviceKeySignsTheEntitlementRefreshOfTheTrimmedInput() throws Exception {
        // The public key comes back as a base64url X9.63 point, which x963 wraps for verification.
        String key = ((JSONObject) call("ensureDeviceCredentialKeyPair", "{'device_id':'dev-1'}")).getString("public_key");
        JSONObject proof = (JSONObject) call("signAccountEntitlementRefresh",
            "{'user_id':' u-1 ','device_id':' dev-1 ','credential_id':'42','requested_at_ms':1700000000000,'proof_scheme':'" + SCHEME + "'}");
        // The expected transcript holds u-1 and dev-1 without the spaces that were sent, so the
        // proof must have been made over the trimmed values.
        assertTrue(verifies(x963(decode(key)), entitlement("u-1", "dev-1", "42"), proof.getString("proof")));
    }

    @Test
    public void guestEnrollmentBindsNonceDeviceAndInstallKeyAndTheGuestProofUsesThatKey() throws Exception {
        // A nonce of 32 bytes, each 7, whose unpadded base64url form is 43 characters.
        byte[] nonce = new byte[32];
        Arrays.fill(nonce, (byte) 7);
        JSONObject proof = (JSONObject) call("createGuestEnrollmentProof", "'" + encode(nonce) + "'");
        String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The expected reference is the SHA-256 of a label, NUL separators and the device's
        // Android id.
        byte[] scope = sha256(("rapido-guest-v1\0android-scope\0" + androidId).getBytes(StandardCharsets.UTF_8));
        assertEquals(encode(scope), proof.getString("reference"));
        byte[] installKey = decode(proof.getString("installation_key"));
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        // The transcript is the label, nonce, scope hash and installation key point, concatenated
        // with no length prefixes.
        for (byte[] part : new byte[][] {"rapido-guest-v1\0enroll\0".getBytes(StandardCharsets.UTF_8), nonce, scope, installKey}) transcript.write(part);
        byte[] signed = transcript.toByteArray();
        assertTrue(verifies(x963(installKey), signed, proof.getString("installation_signature")));
        // The witness key is attested with the transcript's hash as challenge and signs the transcript.
        X509Certificate witness = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(decode(proof.getJSONArray("certificate_chain").getString(0))));
        // getExtensionValue returns the extension wrapped in an octet string; unwrapping it gives
        // the description sequence, whose element 4 is compared below.
        ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(witness.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
        assertArrayEquals(sha256(signed), ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());
        assertTrue(verifies(witness.getPublicKey(), signed, proof.getString("witness_signature")));

        // The guest proof is checked against the enrollment's installation key and device id
        // android-guest, although the request sends no device id.
        JSONObject guestProof = (JSONObject) call("signAndroidDtlsGuestProof", "{'user_id':'" + GUEST + "','credential_id':'9','requested_at_ms':1700000000000}");
        assertTrue(verifies(x963(installKey), entitlement(GUEST, "android-guest", "9"), guestProof.getString("proof")));
    }

    @Test
    public void keyJobsRefuseBadInputAndADebuggableApp() throws Exception {
        // A scheme string other than SCHEME makes the credential refused.
        refused("ERR_INVALID_DEVICE_CREDENTIAL", "signAccountEntitlementRefresh",
            "{'user_id':'u-1','device_id':'dev-1','credential_id':'42','requested_at_ms':5,'proof_scheme':'rapido-device-p256-v1'}");
        // 43 characters, the canonical unpadded form of a 32-byte nonce.
        String canonical = encode(new byte[32]);
        // Dropping the first character leaves 42, which cannot be a canonical 32-byte encoding.
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "'" + canonical.substring(1) + "'");
        // The last character carries two unused bits: "B" decodes to the same bytes as "A".
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "'" + canonical.substring(0, 42) + "B'");
        // The canonical form is accepted, so the refusals above come from the encoding alone.
        call("createGuestEnrollmentProof", "'" + canonical + "'");
        // g-short is refused, and so is credential 009, which differs from the accepted 9 only by
        // leading zeros.
        refused("ERR_DTLS_GUEST_PROOF", "signAndroidDtlsGuestProof", "{'user_id':'g-short','credential_id':'9','requested_at_ms':5}");
        refused("ERR_DTLS_GUEST_PROOF", "signAndroidDtlsGuestProof", "{'user_id':'" + GUEST + "','credential_id':'009','requested_at_ms':5}");
        // Marking the app debuggable makes enrollment refuse the same canonical nonce that just
        // succeeded.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "'" + canonical + "'");
    }

    @Test
    public void secureStorageKeepsValuesEncryptedAndRefusesBadInput() throws Exception {
        // A key with a dot and an underscore is accepted here, while a/b is refused below.
        call("writeSecureClientStorageItem", "{'key':'refresh.token_1','value':'s3cret'}");
        assertEquals("s3cret", ((JSONObject) call("readSecureClientStorageItem", "{'key':'refresh.token_1'}")).getString("value"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rapido_secure_storage_v1", Context.MODE_PRIVATE);
        // The preference holds base64url bytes, which must not contain the plaintext.
        byte[] stored = decode(prefs.getString("refresh.token_1", ""));
        assertFalse(new String(stored).contains("s3cret"));
        call("removeSecureClientStorageItem", "{'key':'refresh.token_1'}");
        assertTrue(((JSONObject) call("readSecureClientStorageItem", "{'key':'refresh.token_1'}")).isNull("value"));

        // The last stored byte is flipped and the result saved under another key; reading it must
        // fail rather than return altered text.
        stored[stored.length - 1] ^= 1;
        prefs.edit().putString("other", encode(stored)).commit();
        refused("ERR_SECURE_STORAGE_READ", "readSecureClientStorageItem", "{'key':'other'}");
        refused("ERR_INVALID_SECURE_STORAGE_KEY", "writeSecureClientStorageItem", "{'key':'a/b','value':'x'}");
        // A write with no value is refused.
        refused("ERR_INVALID_SECURE_STORAGE_VALUE", "writeSecureClientStorageItem", "{'key':'k'}");
    }

    @Test
    public void installedAppsAreLauncherAppsListedOnceSortedByLabel() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each entry is split by position: characters 0 to 4 give the package and from 6 on the
        // label. So com.c gets a one-space label, and com.a is registered twice.
        for (String entry : new String[] {"com.b Beta", "com.a alpha", "com.c  ", "com.a alpha"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = entry.substring(0, 5);
            info.activityInfo.applicationInfo.nonLocalizedLabel = entry.substring(6);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        JSONArray listed = ((JSONObject) call("listInstalledApps", "")).getJSONArray("apps");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < listed.length(); i++) {
            text.append(listed.getJSONObject(i).getString("package_id")).append(' ').append(listed.getJSONObject(i).getString("label")).append(',');
        }
        // Case aside in the order; a blank label gives way to the package id.
        assertEquals("com.a alpha,com.b Beta,com.c com.c,", text.toString());
    }

    @Test
    public void networkPathFollowsTheDefaultNetworkAndAnnouncesChanges() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Giving the active network Wi-Fi and internet capabilities must yield exactly one
        // path-change event after idling.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        app.idle(50);
        assertEquals(1, app.events().size());
        assertEquals("GalriLinBridgeNetworkPathChanged", app.events().get(0)[0]);
        // The event payload and a direct status query must agree: epoch 1, satisfied, wifi.
        for (JSONObject path : new JSONObject[] {new JSONObject(app.events().get(0)[1]), (JSONObject) call("getMobileNetworkPathStatus", "")}) {
            assertEquals("1 satisfied wifi", path.getInt("epoch") + " " + path.getString("status") + " " + path.getString("transport"));
        }
    }

    @Test
    public void guestVpnPermissionFollowsTheConsentDialog() throws Exception {
        // invoke returns a pending call that stays unsettled until the consent step is answered.
        AppHarness.Call denied = app.invoke("prepareGuestVpnPermission", "");
        assertFalse(denied.settled());
        app.consent(false);
        assertEquals(false, denied.get());
        AppHarness.Call allowed = app.invoke("prepareGuestVpnPermission", "");
        app.consent(true);
        assertEquals(true, allowed.get());
        // Once permission is granted, a plain call returns true without another consent step.
        assertEquals(true, call("prepareGuestVpnPermission", ""));
    }

    @Test
    public void riskReportNamesTheRootIndicatorOfATestKeysBuild() throws Exception {
        // A tags string containing test-keys is enough for high risk with that single indicator.
        ShadowBuild.setTags("release-keys,test-keys");
        JSONObject risk = ((JSONObject) call("getTunnelDataPlaneStatus", "")).getJSONObject("android_risk");
        assertEquals("high", risk.getString("risk_level"));
        assertEquals("[\"test_keys_build\"]", risk.getJSONArray("root_indicators").toString());
    }

    @Test
    public void smokeExtraOfTheLaunchIntentInterruptsTheSessionOnce() throws Exception {
        // The current activity is reached through the private reactContext field by reflection, so
        // extras can be put on its launch intent.
        Field field = GalriLinBridgeModule.class.getDeclaredField("reactContext");
        field.setAccessible(true);
        Intent launch = ((ReactApplicationContext) field.get(app.module())).getCurrentActivity().getIntent();
        launch.putExtra("rapido_smoke_interruption", true).putExtra("rapido_smoke_interruption_reason", "smoke_reason");
        call("sessionInit", "{'session_id':'smoke-1','user_id':'g-smoke','device_id':'android-guest'}");
        // 1300 ms of idling gives the interruption time to fire.
        app.idle(1300);
        assertEquals("GalriLinBridgeSessionInterrupted", app.events().get(0)[0]);
        JSONObject event = new JSONObject(app.events().get(0)[1]);
        assertEquals("smoke-1 smoke_reason", event.getString("session_id") + " " + event.getString("reason"));
        // The extra is removed once it is used, so the interruption happens only once.
        assertFalse(launch.hasExtra("rapido_smoke_interruption"));
    }

    /**
     * Rebuilds the signed entitlement text: a header line, then each field as name:length:value
     * plus a newline, in fixed order. For example, user u-1 gives user_id:3:u-1. The request time
     * and scheme are fixed to what the tests send.
     */
    private static byte[] entitlement(String user, String device, String credential) {
        StringBuilder text = new StringBuilder("rapido-account-entitlement-refresh-v1\n");
        String[][] fields = {{"user_id", user}, {"device_id", device}, {"device_credential_id", credential},
            {"requested_at_ms", "1700000000000"}, {"proof_scheme", SCHEME}};
        for (String[] field : fields) {
            text.append(field[0]).append(':').append(field[1].length()).append(':').append(field[1]).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The signature is base64url-decoded and checked as SHA256withECDSA, which in the JCA takes a
     * DER-encoded ECDSA signature.
     */
    private static boolean verifies(PublicKey key, byte[] message, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(decode(signature));
    }

    /** The P-256 public key of an X9.63 point (04 || x || y), behind the fixed SubjectPublicKeyInfo prefix. */
    private static PublicKey x963(byte[] point) throws Exception {
        // The 26-byte prefix is copied into a 91-byte array (26 + 65), and the 65-byte point fills
        // the rest from offset 26.
        byte[] der = Arrays.copyOf(HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200"), 91);
        System.arraycopy(point, 0, der, 26, 65);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * Unpadded base64url is the form the bridge returns for keys, nonces, hashes and signatures in
     * these tests.
     */
    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] decode(String value) {
        return Base64.getUrlDecoder().decode(value);
    }
}
