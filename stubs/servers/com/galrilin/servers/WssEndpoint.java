/*
 * Stands in for the data-plane service's WSS entry: MockWebServer upgrading GET <PATH> to a WebSocket
 * and relaying each binary message as one UDP datagram to a stand-in, and each datagram back as one message.
 */
package com.galrilin.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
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

    private WssEndpoint() {
    }

    static Map<String, String> start(int dataPort) throws IOException {
        return Map.of("wss_url", "ws://127.0.0.1:" + relay(PATH, SUBPROTOCOL, dataPort).getPort() + PATH, "wss_subprotocol", SUBPROTOCOL);
    }

    /** Closes every open session from the endpoint's side with 1001, as an endpoint going away. */
    public static void closeSessions() {
        for (WebSocket session : SESSIONS) {
            session.close(1001, "endpoint going away");
        }
    }

    /**
     * Relays WebSockets on path to the UDP port; another path is not found. A client that does not offer
     * the subprotocol is upgraded without one (RFC 6455 4.2.2); refusing that is the client's part.
     */
    static MockWebServer relay(String path, String subprotocol, int udpPort) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!path.equals(request.getUrl().encodedPath())) {
                    return new MockResponse.Builder().code(404).build();
                }
                MockResponse.Builder upgrade = new MockResponse.Builder().webSocketUpgrade(new Relay(udpPort));
                String offered = request.getHeaders().get("Sec-WebSocket-Protocol");
                if (offered != null && Arrays.stream(offered.split(",")).anyMatch(protocol -> protocol.trim().equals(subprotocol))) {
                    upgrade.addHeader("Sec-WebSocket-Protocol", subprotocol);
                }
                return upgrade.build();
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    /** One WebSocket session and its own UDP socket towards the stand-in. */
    private static final class Relay extends WebSocketListener {
        private final int udpPort;
        private volatile DatagramSocket udp;

        Relay(int udpPort) {
            this.udpPort = udpPort;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            try {
                udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                udp.connect(InetAddress.getLoopbackAddress(), udpPort);
            } catch (IOException e) {
                webSocket.close(1011, "stand-in unavailable");
                return;
            }
            SESSIONS.add(webSocket);
            Thread back = new Thread(() -> relayBack(webSocket, udp), "WssEndpointRelay");
            back.setDaemon(true);
            back.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                udp.send(new DatagramPacket(bytes.toByteArray(), bytes.size()));
            } catch (IOException e) {
                webSocket.close(1011, "stand-in send failed");
            }
        }

        /** Comes before onClosed, whoever began the close. */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            end(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end(webSocket);
        }

        private void end(WebSocket webSocket) {
            SESSIONS.remove(webSocket);
            if (udp != null) {
                udp.close();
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
