package com.galrilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class KeystoreJobsTest {
    private static final String SCHEME = "rapido-device-p256-sha256-v1";
    private static final String GUEST = "g-" + "A".repeat(43);
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    @Test
    public void deviceKeyIsStableAndSignsTheEntitlementRefreshOfTheTrimmedInput() throws Exception {
        JSONObject key = (JSONObject) app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dev-1\"}");
        assertEquals("p256-x963-base64url", key.getString("public_key_format"));
        assertEquals(key.getString("public_key"),
            ((JSONObject) app.call("ensureDeviceCredentialKeyPair", "{\"device_id\":\"dev-1\"}")).getString("public_key"));
        JSONObject proof = (JSONObject) app.call("signAccountEntitlementRefresh",
            "{\"user_id\":\" u-1 \",\"device_id\":\" dev-1 \",\"credential_id\":\"42\",\"requested_at_ms\":1700000000000,\"proof_scheme\":\"" + SCHEME + "\"}");
        assertEquals(SCHEME, proof.getString("proof_scheme"));
        assertTrue(verifies(x963(decode(key.getString("public_key"))), entitlement("u-1", "dev-1", "42"), proof.getString("proof")));
        assertTrue(!verifies(x963(decode(key.getString("public_key"))), entitlement("u-1", "dev-1", "43"), proof.getString("proof")));
    }

    @Test
    public void deviceKeyJobsRefuseBadInput() throws Exception {
        refused("ERR_INVALID_DEVICE_CREDENTIAL", "ensureDeviceCredentialKeyPair", "{\"device_id\":\" \"}");
        String good = "\"user_id\":\"u-1\",\"device_id\":\"dev-1\",\"credential_id\":\"42\"";
        refused("ERR_INVALID_DEVICE_CREDENTIAL", "signAccountEntitlementRefresh", "{" + good + ",\"requested_at_ms\":0,\"proof_scheme\":\"" + SCHEME + "\"}");
        refused("ERR_INVALID_DEVICE_CREDENTIAL", "signAccountEntitlementRefresh", "{" + good + ",\"requested_at_ms\":5,\"proof_scheme\":\"rapido-device-p256-v1\"}");
        refused("ERR_INVALID_DEVICE_CREDENTIAL", "signAccountEntitlementRefresh", "{\"user_id\":\"u-1\",\"device_id\":\"dev-1\",\"requested_at_ms\":5,\"proof_scheme\":\"" + SCHEME + "\"}");
    }

    @Test
    public void guestEnrollmentBindsNonceDeviceAndInstallKeyAndTheGuestProofUsesThatKey() throws Exception {
        byte[] nonce = new byte[32];
        Arrays.fill(nonce, (byte) 7);
        String encodedNonce = encode(nonce);
        JSONObject proof = (JSONObject) app.call("createGuestEnrollmentProof", "\"" + encodedNonce + "\"");

        String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] scope = sha256(("rapido-guest-v1\0android-scope\0" + androidId).getBytes(StandardCharsets.UTF_8));
        assertEquals(encode(scope), proof.getString("reference"));
        byte[] installKey = decode(proof.getString("installation_key"));
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        transcript.write("rapido-guest-v1\0enroll\0".getBytes(StandardCharsets.UTF_8));
        transcript.write(nonce);
        transcript.write(scope);
        transcript.write(installKey);
        byte[] signed = transcript.toByteArray();
        assertTrue(verifies(x963(installKey), signed, proof.getString("installation_signature")));

        JSONArray chain = proof.getJSONArray("certificate_chain");
        assertEquals(3, chain.length());
        X509Certificate[] certificates = new X509Certificate[3];
        for (int i = 0; i < 3; i++) {
            certificates[i] = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decode(chain.getString(i))));
            if (i > 0) certificates[i - 1].verify(certificates[i].getPublicKey());
        }
        ASN1Sequence description = ASN1Sequence.getInstance(
            ASN1OctetString.getInstance(certificates[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
        assertArrayEquals(sha256(signed), ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());
        assertTrue(verifies(certificates[0].getPublicKey(), signed, proof.getString("witness_signature")));

        JSONObject guestProof = (JSONObject) app.call("signAndroidDtlsGuestProof",
            "{\"user_id\":\"" + GUEST + "\",\"credential_id\":\"9\",\"requested_at_ms\":1700000000000}");
        assertTrue(verifies(x963(installKey), entitlement(GUEST, "android-guest", "9"), guestProof.getString("proof")));
        // A second enrollment keeps the install key but makes a new witness.
        JSONObject again = (JSONObject) app.call("createGuestEnrollmentProof", "\"" + encodedNonce + "\"");
        assertEquals(proof.getString("installation_key"), again.getString("installation_key"));
        assertTrue(!chain.getString(0).equals(again.getJSONArray("certificate_chain").getString(0)));
    }

    @Test
    public void guestJobsRefuseMalformedNoncesIdsAndADebuggableApp() throws Exception {
        String canonical = encode(new byte[32]);
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "\"" + canonical.substring(1) + "\"");
        // The last character carries two unused bits: "B" decodes to the same bytes as "A".
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "\"" + canonical.substring(0, 42) + "B\"");
        app.call("createGuestEnrollmentProof", "\"" + canonical + "\"");
        refused("ERR_DTLS_GUEST_PROOF", "signAndroidDtlsGuestProof", "{\"user_id\":\"g-short\",\"credential_id\":\"9\",\"requested_at_ms\":5}");
        refused("ERR_DTLS_GUEST_PROOF", "signAndroidDtlsGuestProof", "{\"user_id\":\"" + GUEST + "\",\"credential_id\":\"009\",\"requested_at_ms\":5}");
        refused("ERR_DTLS_GUEST_PROOF", "signAndroidDtlsGuestProof", "{\"user_id\":\"" + GUEST + "\",\"credential_id\":\"9\",\"requested_at_ms\":0}");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        refused("ERR_GUEST_ATTESTATION_UNAVAILABLE", "createGuestEnrollmentProof", "\"" + canonical + "\"");
    }

    private void refused(String code, String method, String json) throws Exception {
        try {
            app.call(method, json);
            fail(method + " accepted " + json);
        } catch (AppHarness.Rejected rejected) {
            assertEquals(code, rejected.code);
        }
    }

    private static byte[] entitlement(String user, String device, String credential) {
        StringBuilder text = new StringBuilder("rapido-account-entitlement-refresh-v1\n");
        String[][] fields = {{"user_id", user}, {"device_id", device}, {"device_credential_id", credential},
            {"requested_at_ms", "1700000000000"}, {"proof_scheme", SCHEME}};
        for (String[] field : fields) {
            text.append(field[0]).append(':').append(field[1].getBytes(StandardCharsets.UTF_8).length).append(':').append(field[1]).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean verifies(PublicKey key, byte[] message, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(decode(signature));
    }

    private static PublicKey x963(byte[] point) throws Exception {
        assertEquals(65, point.length);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] decode(String value) {
        return Base64.getUrlDecoder().decode(value);
    }
}
