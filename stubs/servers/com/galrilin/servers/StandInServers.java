/*
 * Stands in for the far end of the network: starts the stand-in servers once per process on 127.0.0.1
 * and returns the variables that calls files use; onCall records sessions made without a control host.
 */
package com.galrilin.servers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServers {
    private static Map<String, String> variables;

    private StandInServers() {
    }

    public static synchronized Map<String, String> startAll() {
        if (variables != null) return variables;
        try {
            ControlPlaneStandIn control = new ControlPlaneStandIn();
            DataPlaneStandIn data = new DataPlaneStandIn();
            ReachabilityResponder reachability = new ReachabilityResponder();
            Map<String, String> vars = new LinkedHashMap<>();
            vars.put("control_port", Integer.toString(control.port()));
            vars.put("data_port", Integer.toString(data.port()));
            vars.put("reachability_port", Integer.toString(reachability.port()));
            vars.put("server_static_key_id", control.staticKeyId);
            vars.put("server_static_public_key", control.staticPublicKey);
            vars.put("lease_ms", Long.toString(SessionRegistry.leaseMillis()));
            vars.put("refused_session_prefix", SessionRegistry.REFUSED_PREFIX);
            vars.put("lapsing_session_prefix", SessionRegistry.LAPSING_PREFIX);
            vars.putAll(WssEndpoint.start(data.port()));
            vars.putAll(DtlsEndpoint.start());
            System.setProperty("galrilin.reachability.target", "127.0.0.1:" + reachability.port());
            System.out.println("stand-in servers on 127.0.0.1: " + vars);
            variables = Collections.unmodifiableMap(vars);
            return variables;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers failed to start", e);
        }
    }

    /**
     * Before each calls-file line: for sessionInit without a usable control host, records the session the bridge
     * makes from its arguments (server nonce 1, key phase 0, bootstrap keys, transform profile 1 when offered).
     */
    public static void onCall(String method, String json) {
        if (!"sessionInit".equals(method)) return;
        try {
            JSONObject input = new JSONObject(json == null || json.isBlank() ? "{}" : json);
            int port = input.opt("control_port") instanceof Number ? input.getInt("control_port") : 0;
            if (!input.optString("control_host", "").isBlank() && port >= 1 && port <= 65535) return;
            String sessionId = input.optString("session_id", "");
            String userId = input.optString("user_id", "");
            String deviceId = input.optString("device_id", "");
            if (sessionId.isBlank() || userId.isBlank() || deviceId.isBlank()) return;
            Object nonce = input.opt("client_nonce");
            long clientNonce = nonce instanceof Number ? (long) ((Number) nonce).doubleValue() : 0L;
            int transformProfile = 0;
            JSONArray profiles = input.optJSONArray("transform_profiles");
            for (int i = 0; profiles != null && i < profiles.length(); i++) {
                if ((int) profiles.optDouble(i) == 1) transformProfile = 1;
            }
            String credentialId = input.optString("device_credential_id", "");
            SessionRegistry.put(new SessionRegistry.Session(sessionId, userId, deviceId, credentialId.isBlank() ? "" : credentialId, clientNonce, 1L, transformProfile, 0, 0, null, ""));
        } catch (Exception e) {
            System.err.println("StandInServers.onCall: " + e.getMessage());
        }
    }
}
