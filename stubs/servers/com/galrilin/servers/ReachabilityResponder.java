/*
 * Stands in for the reachability responder UdpReachabilityProbe talks to: a 47-byte RGH1 hello gets an RGR1
 * challenge token; the matching RGA1 answer verifies the sender, whose next hellos are echoed back.
 */
package com.galrilin.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ReachabilityResponder extends UdpStandIn {
    private static final int LENGTH = 47;
    private final SecureRandom random = new SecureRandom();
    private final Map<InetSocketAddress, byte[]> challenges = new ConcurrentHashMap<>();
    private final Set<InetSocketAddress> verified = ConcurrentHashMap.newKeySet();

    ReachabilityResponder() throws IOException {
        super("ReachabilityResponder");
    }

    @Override
    void handle(byte[] data, InetSocketAddress from) throws IOException {
        if (data.length != LENGTH) return;
        String tag = new String(data, 0, 4, StandardCharsets.US_ASCII);
        byte[] rest = Arrays.copyOfRange(data, 4, LENGTH);
        if (tag.equals("RGH1") && Arrays.equals(rest, new byte[LENGTH - 4])) {
            if (verified.contains(from)) {
                send(data, from);
                return;
            }
            byte[] secret = new byte[32];
            random.nextBytes(secret);
            byte[] token = Wire.utf8(Wire.base64Url(secret)); // 43 characters of [A-Za-z0-9_-]
            challenges.put(from, token);
            send(new Wire.Writer().bytes(Wire.utf8("RGR1")).bytes(token).toByteArray(), from);
        } else if (tag.equals("RGA1") && Arrays.equals(rest, challenges.get(from))) {
            challenges.remove(from);
            verified.add(from);
        }
    }
}
