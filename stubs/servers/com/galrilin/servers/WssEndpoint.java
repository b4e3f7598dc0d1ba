/*
 * Stands in for the data-plane service's WSS entry: OkHttp's MockWebServer upgrading GET <PATH>
 * to a WebSocket with the agreed subprotocol, then relaying each binary message as one UDP
 * datagram to the data-plane stand-in and each datagram that comes back as one binary message.
 */
package com.galrilin.servers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class WssEndpoint {
    public static final String PATH = "/galrilin/packets";
    public static final String SUBPROTOCOL = "galrilin-packet.v1";
    private static final Set<WebSocket> SESSIONS = ConcurrentHashMap.newKeySet();
    private static MockWebServer server;

    private WssEndpoint() {
    }

    public static synchronized Map<String, String> start() {
        if (server == null) {
            MockWebServer started = new MockWebServer();
            started.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return answer(request);
                }
            });
            try {
                started.start(InetAddress.getLoopbackAddress(), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server = started;
        }
        Map<String, String> variables = new HashMap<>();
        variables.put("wss_url", "ws://127.0.0.1:" + server.getPort() + PATH);
        variables.put("wss_subprotocol", SUBPROTOCOL);
        return variables;
    }

    /** Closes every open session from the endpoint's side with 1001, as an endpoint going away. */
    public static void closeSessions() {
        for (WebSocket session : SESSIONS) {
            session.close(1001, "endpoint going away");
        }
    }

    // Another path is not found. A client that does not offer the subprotocol is upgraded without
    // one (RFC 6455 4.2.2), and it is the client's part to refuse that.
    private static MockResponse answer(RecordedRequest request) {
        if (!PATH.equals(request.getUrl().encodedPath())) {
            return new MockResponse.Builder().code(404).build();
        }
        MockResponse.Builder upgrade = new MockResponse.Builder().webSocketUpgrade(new Relay());
        String offered = request.getHeaders().get("Sec-WebSocket-Protocol");
        if (offered != null) {
            for (String protocol : offered.split(",")) {
                if (protocol.trim().equals(SUBPROTOCOL)) {
                    upgrade.addHeader("Sec-WebSocket-Protocol", SUBPROTOCOL);
                    break;
                }
            }
        }
        return upgrade.build();
    }

    /** One WebSocket session and its own UDP socket towards the data-plane stand-in. */
    private static final class Relay extends WebSocketListener {
        private volatile DatagramSocket udp;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            try {
                int dataPort = Integer.parseInt(StandInServers.startAll().get("data_port"));
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), dataPort));
                udp = socket;
            } catch (IOException | RuntimeException e) {
                webSocket.close(1011, "data plane unavailable");
                return;
            }
            SESSIONS.add(webSocket);
            Thread back = new Thread(() -> relayBack(webSocket, udp), "WssEndpointRelay");
            back.setDaemon(true);
            back.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            DatagramSocket socket = udp;
            if (socket == null) {
                return;
            }
            try {
                socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size()));
            } catch (IOException e) {
                webSocket.close(1011, "data plane send failed");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            end(webSocket);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            end(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end(webSocket);
        }

        private void end(WebSocket webSocket) {
            SESSIONS.remove(webSocket);
            DatagramSocket socket = udp;
            if (socket != null) {
                socket.close();
            }
        }

        private static void relayBack(WebSocket webSocket, DatagramSocket socket) {
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (!socket.isClosed()) {
                try {
                    packet.setLength(buffer.length);
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                webSocket.send(ByteString.of(buffer, 0, packet.getLength()));
            }
        }
    }
}
