/*
 * Stands in for the dtlsv3 library's forwarding-open handle: a DTLS 1.2 client (bctls) over UDP or
 * WebSocket messages, pinned to the route's certificate. failureCode: 2 denied, 3 invalid, 4 cancelled, 1 other.
 */
package dtlsv3;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.UDPTransport;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public final class ForwardingOpen {
    private volatile boolean cancelled;
    private volatile long failureCode;
    private volatile DatagramTransport link;

    ForwardingOpen() {
    }

    /** Tries the route's ports in order; only a retryable failure moves on to the next one. */
    public Client openAndroid(String routeConfig, NativeMessageSigner signer, SocketProtector protector) throws Exception {
        JSONObject route = new JSONObject(routeConfig);
        String address = route.getString("address");
        JSONArray ports = route.getJSONArray("ports");
        byte[] identity = Base64.getUrlDecoder().decode(route.getString("identity"));
        byte[] pinned = Base64.getDecoder().decode(route.getString("chain"));
        IOException last = null;
        for (int i = 0; i < ports.length() && !cancelled; i++) {
            DatagramTransport opened = null;
            failureCode = 0;
            try {
                opened = route.getString("carrier").equals("udp") ? udpLink(address, ports.getInt(i), protector) : new WssLink(address, ports.getInt(i), protector);
                link = opened;
                return handshake(opened, signer, identity, pinned);
            } catch (IOException exception) {
                if (opened != null) {
                    opened.close();
                }
                if (failureCode > 1 && !cancelled) {
                    throw exception;
                }
                last = fail(1, exception.getMessage() == null ? "dtls_open_failed" : exception.getMessage());
            }
        }
        throw cancelled ? fail(4, "dtls_open_cancelled") : last;
    }

    public void cancel() {
        cancelled = true;
        DatagramTransport current = link;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    public long failureCode() {
        return failureCode;
    }

    private IOException fail(long code, String message) {
        failureCode = code;
        return new IOException(message);
    }

    /** Sends identity, u16-prefixed device public key and its signature; the node answers a status byte and the forwarding address. */
    private Client handshake(DatagramTransport opened, NativeMessageSigner signer, byte[] identity, byte[] pinned) throws IOException {
        PinnedClient peer = new PinnedClient(pinned);
        DTLSTransport dtls;
        try {
            dtls = new DTLSClientProtocol().connect(peer, opened);
        } catch (IOException exception) {
            throw peer.pinMismatch ? fail(3, "dtls_node_certificate_mismatch") : exception;
        }
        ByteArrayOutputStream proof = new ByteArrayOutputStream();
        proof.writeBytes("dtlsv3-forwarding-proof-v1\n".getBytes(StandardCharsets.UTF_8));
        proof.writeBytes(peer.exporter);
        proof.writeBytes(identity);
        try {
            byte[] signature = signer.signMessage(proof.toByteArray());
            byte[] publicKey = signer.publicKeyDER();
            proof.reset();
            proof.writeBytes(identity);
            proof.write(publicKey.length >> 8);
            proof.write(publicKey.length);
            proof.writeBytes(publicKey);
            proof.writeBytes(signature);
        } catch (Exception exception) {
            dtls.close();
            throw fail(2, "dtls_device_key_refused");
        }
        dtls.send(proof.toByteArray(), 0, proof.size());

        byte[] buffer = new byte[dtls.getReceiveLimit()];
        int length = dtls.receive(buffer, 0, buffer.length, 10_000);
        if (length < 1 || buffer[0] != 0) {
            dtls.close();
            throw length < 1 ? fail(1, "dtls_node_did_not_answer") : buffer[0] == 2 ? fail(2, "dtls_node_refused_device") : fail(3, "dtls_node_refused_proof");
        }
        return new Client(dtls, peer, new String(buffer, 1, length - 1, StandardCharsets.UTF_8));
    }

    /** A DTLS 1.2 client that accepts only the node certificate the route pins. */
    static final class PinnedClient extends DefaultTlsClient {
        private final byte[] pinned;
        volatile boolean pinMismatch;
        volatile boolean closed;
        volatile byte[] exporter;

        PinnedClient(byte[] pinned) {
            super(new BcTlsCrypto(new SecureRandom()));
            this.pinned = pinned;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return 10_000;
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new ServerOnlyTlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                    org.bouncycastle.tls.Certificate chain = serverCertificate.getCertificate();
                    if (chain.isEmpty() || !Arrays.equals(chain.getCertificateAt(0).getEncoded(), pinned)) {
                        pinMismatch = true;
                        throw new TlsFatalAlert(AlertDescription.bad_certificate);
                    }
                }
            };
        }

        @Override
        public void notifyAlertReceived(short alertLevel, short alertDescription) {
            closed |= alertDescription == AlertDescription.close_notify;
        }

        /** The exporter value can only be read while the handshake completes. */
        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exporter = context.exportKeyingMaterial("EXPORTER-dtlsv3-forwarding-proof", null, 32);
        }
    }

    /** Protects a JDK channel by its descriptor (sun.nio.ch is exported to the tests; -1, which protect refuses, otherwise). */
    static <T extends Channel> T protect(T channel, SocketProtector protector) throws IOException {
        int descriptor;
        try {
            descriptor = (Integer) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(channel);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            descriptor = -1;
        }
        if (!protector.protectSocket(descriptor)) {
            channel.close();
            throw new IOException("dtls_socket_protect_failed");
        }
        return channel;
    }

    /** Carrier "udp": one DTLS record datagram per UDP datagram on a protected, connected socket. */
    private static DatagramTransport udpLink(String host, int port, SocketProtector protector) throws IOException {
        DatagramChannel channel = protect(DatagramChannel.open(), protector);
        channel.connect(new InetSocketAddress(host, port));
        return new UDPTransport(channel.socket(), 1500);
    }

    /** Carrier "wss": one DTLS record datagram per WebSocket binary message. */
    private static final class WssLink extends WebSocketListener implements DatagramTransport {
        private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
        private final OkHttpClient http;
        private final WebSocket webSocket;
        private volatile String failure;

        WssLink(String url, int port, SocketProtector protector) {
            URI base = URI.create(url);
            // OkHttp asks only for unconnected sockets; each is protected before it connects.
            http = new OkHttpClient.Builder().socketFactory(new SocketFactory() {
                @Override
                public Socket createSocket() throws IOException {
                    return protect(SocketChannel.open(), protector).socket();
                }

                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    throw new SocketException("unconnected sockets only");
                }

                @Override
                public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                    throw new SocketException("unconnected sockets only");
                }

                @Override
                public Socket createSocket(InetAddress host, int port) throws IOException {
                    throw new SocketException("unconnected sockets only");
                }

                @Override
                public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                    throw new SocketException("unconnected sockets only");
                }
            }).build();
            webSocket = http.newWebSocket(new Request.Builder().url(base.getScheme() + "://" + base.getHost() + ":" + port + base.getPath()).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            inbound.add(bytes.toByteArray());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            failure = "dtls_wss_closed";
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            failure = "dtls_wss_failed";
        }

        @Override
        public int getReceiveLimit() {
            return 65535;
        }

        @Override
        public int getSendLimit() {
            return 1472;
        }

        @Override
        public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
            byte[] message;
            try {
                message = inbound.poll(Math.max(waitMillis, 1), TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                throw new java.io.InterruptedIOException();
            }
            if (message == null) {
                if (failure != null) {
                    throw new IOException(failure);
                }
                return -1;
            }
            int length = Math.min(len, message.length);
            System.arraycopy(message, 0, buf, off, length);
            return length;
        }

        @Override
        public void send(byte[] buf, int off, int len) throws IOException {
            if (failure != null || !webSocket.send(ByteString.of(buf, off, len))) {
                throw new IOException(failure != null ? failure : "dtls_wss_closed");
            }
        }

        @Override
        public void close() {
            failure = "dtls_wss_closed";
            webSocket.cancel();
            http.dispatcher().executorService().shutdown();
            http.connectionPool().evictAll();
        }
    }
}
