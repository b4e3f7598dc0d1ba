/*
 * Stands in for the dtlsv3 library's package functions (the maker's Go library bound for Android,
 * not served): the enrollment proof signed by the device key, the route that the bundled profiles
 * give for a node, entry and carrier, and the handle that opens a forwarding session.
 */
package dtlsv3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Dtlsv3 {
    static final String ENROLLMENT_CONTEXT = "dtlsv3-android-enrollment-v1\n";

    private Dtlsv3() {
    }

    /**
     * A JSON proof: the challenge and flag, the device's public key (DER, base64url) and its
     * signature over the enrollment context, the challenge and the flag.
     */
    public static String createAndroidEnrollmentProof(String challenge, boolean createIfMissing, NativeMessageSigner signer) {
        if (challenge == null || challenge.isEmpty()) {
            throw new IllegalArgumentException("enrollment challenge is required");
        }
        byte[] message = (ENROLLMENT_CONTEXT + challenge + "\n" + createIfMissing).getBytes(StandardCharsets.UTF_8);
        byte[] signature;
        try {
            signature = signer.signMessage(message);
        } catch (Exception exception) {
            throw new IllegalStateException("device key refused to sign", exception);
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        try {
            return new JSONObject()
                .put("challenge", challenge)
                .put("create_if_missing", createIfMissing)
                .put("public_key", base64.encodeToString(signer.publicKeyDER()))
                .put("signature", base64.encodeToString(signature))
                .toString();
        } catch (org.json.JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Profiles name nodes, each node's entries, and each entry's address per carrier (a host for
     * "udp", a WebSocket URL for "wss"); the ports come from the caller. Anything missing or
     * malformed throws IllegalArgumentException.
     */
    public static String forwardingRouteConfig(String profilesJson, String node, String carrier, String identity, String chain, String entry, String ports) {
        try {
            JSONObject entries = new JSONObject(profilesJson).getJSONObject("nodes").getJSONObject(node).getJSONObject("entries");
            String address = entries.getJSONObject(entry).getString(carrier);
            if (!carrier.equals("udp") && !carrier.equals("wss")) {
                throw new IllegalArgumentException("unknown carrier");
            }
            if (Base64.getUrlDecoder().decode(identity).length != 16) {
                throw new IllegalArgumentException("identity must be 16 bytes");
            }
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
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("no route for " + node + "/" + entry + "/" + carrier, exception);
        }
    }

    public static ForwardingOpen beginForwardingOpen() {
        return new ForwardingOpen();
    }
}
