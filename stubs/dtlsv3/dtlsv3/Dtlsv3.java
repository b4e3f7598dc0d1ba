/*
 * Stands in for the dtlsv3 library's package functions (the maker's Go library bound for Android,
 * not served): the device-signed enrollment proof, a node's route from the bundled profiles, and
 * the forwarding-open handle.
 */
package dtlsv3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Dtlsv3 {
    private Dtlsv3() {
    }

    /** JSON: the challenge and flag, the device's public key (DER) and its signature over context, challenge and flag. */
    public static String createAndroidEnrollmentProof(String challenge, boolean createIfMissing, NativeMessageSigner signer) {
        if (challenge.isEmpty()) {
            throw new IllegalArgumentException("enrollment challenge is required");
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        try {
            byte[] signature = signer.signMessage(("dtlsv3-android-enrollment-v1\n" + challenge + "\n" + createIfMissing).getBytes(StandardCharsets.UTF_8));
            return new JSONObject()
                .put("challenge", challenge)
                .put("create_if_missing", createIfMissing)
                .put("public_key", base64.encodeToString(signer.publicKeyDER()))
                .put("signature", base64.encodeToString(signature))
                .toString();
        } catch (Exception exception) {
            throw new IllegalStateException("device key refused to sign", exception);
        }
    }

    /** The entry's address for the carrier (a host for "udp", a WebSocket URL for "wss") with the caller's ports. */
    public static String forwardingRouteConfig(String profilesJson, String node, String carrier, String identity, String chain, String entry, String ports) {
        try {
            String address = new JSONObject(profilesJson).getJSONObject("nodes").getJSONObject(node).getJSONObject("entries").getJSONObject(entry).getString(carrier);
            Base64.getDecoder().decode(chain);
            JSONArray portList = new JSONArray();
            for (String port : ports.split(",")) {
                int value = Integer.parseInt(port.trim());
                if (value < 1 || value > 65535) {
                    throw new IllegalArgumentException("port out of range");
                }
                portList.put(value);
            }
            return new JSONObject()
                .put("carrier", carrier)
                .put("address", address)
                .put("ports", portList)
                .put("identity", identity)
                .put("chain", chain)
                .toString();
        } catch (Exception exception) {
            throw new IllegalArgumentException("no route for " + node + "/" + entry + "/" + carrier, exception);
        }
    }

    public static ForwardingOpen beginForwardingOpen() {
        return new ForwardingOpen();
    }
}
