/*
 * Stands in for the dtlsv3 library's forwarding-open handle (the maker's Go library bound for
 * Android, not served). openAndroid runs a DTLS 1.2 client (BouncyCastle bctls) to the route's
 * address, trying its ports in order, over UDP (carrier "udp") or in WebSocket binary messages
 * (carrier "wss"). The node's certificate must equal the route's chain. The first application
 * record proves the client: identity, device public key and the device key's signature over the
 * session's exporter value; the node answers with a status byte and the forwarding address.
 * failureCode after a failed open: 2 access denied, 3 invalid configuration, 4 cancelled, 1 other.
 */
package dtlsv3;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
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
    static final String EXPORTER_LABEL = "EXPORTER-dtlsv3-forwarding-proof";
    static final byte[] PROOF_CONTEXT = "dtlsv3-forwarding-proof-v1\n".getBytes(StandardCharsets.UTF_8);

    private volatile boolean cancelled;
    private volatile long failureCode;
    private volatile DatagramTransport link;

    ForwardingOpen() {
    }

    public Client openAndroid(String routeConfig, NativeMessageSigner signer, SocketProtector protector) throws Exception {
        failureCode = 0;
        String carrier;
        String address;
        int[] ports;
        byte[] identity;
        byte[] pinned;
        try {
            JSONObject route = new JSONObject(routeConfig);
            carrier = route.getString("carrier");
            address = route.getString("address");
            JSONArray portList = route.getJSONArray("ports");
            ports = new int[portList.length()];
            for (int i = 0; i < ports.length; i++) {
                ports[i] = portList.getInt(i);
            }
            identity = Base64.getUrlDecoder().decode(route.getString("identity"));
            pinned = Base64.getDecoder().decode(route.getString("chain"));
        } catch (Exception exception) {
            throw fail(3, "dtls_route_invalid");
        }
        if (ports.length == 0) {
            throw fail(3, "dtls_route_has_no_ports");
        }
        IOException last = null;
        for (int port : ports) {
            DatagramTransport opened = null;
            failureCode = 0;
            try {
                if (cancelled) {
                    throw fail(4, "dtls_open_cancelled");
                }
                opened = carrier.equals("udp") ? new UdpLink(address, port, protector) : new WssLink(address, port, protector);
                link = opened;
                return handshake(opened, signer, identity, pinned);
            } catch (IOException exception) {
                if (opened != null) {
                    opened.close();
                }
                if (cancelled) {
                    throw fail(4, "dtls_open_cancelled");
                }
                // Only a retryable failure moves on to the next port.
                if (failureCode != 0 && failureCode != 1) {
                    throw exception;
                }
                last = fail(1, exception.getMessage() == null ? "dtls_open_failed" : exception.getMessage());
            }
        }
        throw last;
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

    private Client handshake(DatagramTransport opened, NativeMessageSigner signer, byte[] identity, byte[] pinned) throws IOException {
        PinnedClient peer = new PinnedClient(pinned);
        DTLSTransport dtls;
        try {
            dtls = new DTLSClientProtocol().connect(peer, opened);
        } catch (IOException exception) {
            if (peer.pinMismatch) {
                throw fail(3, "dtls_node_certificate_mismatch");
            }
            throw exception;
        }
        byte[] exporter = peer.exporter;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(PROOF_CONTEXT);
        message.write(exporter);
        message.write(identity);
        byte[] signature;
        byte[] publicKey;
        try {
            signature = signer.signMessage(message.toByteArray());
            publicKey = signer.publicKeyDER();
        } catch (Exception exception) {
            dtls.close();
            throw fail(2, "dtls_device_key_refused");
        }
        ByteArrayOutputStream proof = new ByteArrayOutputStream();
        proof.write(identity);
        proof.write(publicKey.length >> 8);
        proof.write(publicKey.length);
        proof.write(publicKey);
        proof.write(signature);
        dtls.send(proof.toByteArray(), 0, proof.size());

        byte[] buffer = new byte[dtls.getReceiveLimit()];
        long deadline = System.currentTimeMillis() + 10_000;
        int length = -1;
        while (length < 1 && !peer.closed && System.currentTimeMillis() < deadline) {
            length = dtls.receive(buffer, 0, buffer.length, 1000);
        }
        if (length < 1) {
            dtls.close();
            throw fail(1, "dtls_node_did_not_answer");
        }
        if (buffer[0] != 0) {
            dtls.close();
            throw fail(buffer[0] == 2 ? 2 : 3, buffer[0] == 2 ? "dtls_node_refused_device" : "dtls_node_refused_proof");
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
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                    org.bouncycastle.tls.Certificate chain = serverCertificate.getCertificate();
                    if (chain.isEmpty() || !Arrays.equals(chain.getCertificateAt(0).getEncoded(), pinned)) {
                        pinMismatch = true;
                        throw new TlsFatalAlert(AlertDescription.bad_certificate);
                    }
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
                    return null;
                }
            };
        }

        @Override
        public void notifyAlertReceived(short alertLevel, short alertDescription) {
            if (alertDescription == AlertDescription.close_notify) {
                closed = true;
            }
        }

        /** The exporter value can only be read while the handshake completes. */
        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exporter = context.exportKeyingMaterial(EXPORTER_LABEL, null, 32);
        }
    }

    /**
     * The descriptor of a JDK channel, read from its fdVal field (there is no public accessor);
     * -1 when it cannot be read, which the platform's protect refuses.
     */
    static int descriptorOf(Object channel) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Field fdVal = channel.getClass().getDeclaredField("fdVal");
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, fdVal);
            return (Integer) unsafe.getClass().getMethod("getInt", Object.class, long.class).invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return -1;
        }
    }

    /** Carrier "udp": one DTLS record datagram per UDP datagram on a protected, connected socket. */
    private static final class UdpLink implements DatagramTransport {
        private final DatagramChannel channel;

        UdpLink(String host, int port, SocketProtector protector) throws IOException {
            channel = DatagramChannel.open();
            if (!protector.protectSocket(descriptorOf(channel))) {
                channel.close();
                throw new IOException("dtls_socket_protect_failed");
            }
            channel.connect(new InetSocketAddress(host, port));
        }

        @Override
        public int getReceiveLimit() {
            return 65507;
        }

        @Override
        public int getSendLimit() {
            return 1472;
        }

        @Override
        public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
            channel.socket().setSoTimeout(Math.max(waitMillis, 1));
            DatagramPacket packet = new DatagramPacket(buf, off, len);
            try {
                channel.socket().receive(packet);
            } catch (SocketTimeoutException timeout) {
                return -1;
            }
            return packet.getLength();
        }

        @Override
        public void send(byte[] buf, int off, int len) throws IOException {
            channel.socket().send(new DatagramPacket(buf, off, len));
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    /** Carrier "wss": one DTLS record datagram per WebSocket binary message. */
    private static final class WssLink extends WebSocketListener implements DatagramTransport {
        private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
        private final OkHttpClient http;
        private final WebSocket webSocket;
        private volatile String failure;

        WssLink(String url, int port, SocketProtector protector) throws IOException {
            URI base = URI.create(url);
            String withPort;
            try {
                withPort = new URI(base.getScheme(), null, base.getHost(), port, base.getPath(), null, null).toString();
            } catch (java.net.URISyntaxException exception) {
                throw new IOException("dtls_wss_url_invalid");
            }
            http = new OkHttpClient.Builder().socketFactory(new ProtectedSocketFactory(protector)).build();
            webSocket = http.newWebSocket(new Request.Builder().url(withPort).build(), this);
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

    /** Hands OkHttp channel-backed sockets, each protected before it connects. */
    private static final class ProtectedSocketFactory extends SocketFactory {
        private final SocketProtector protector;

        ProtectedSocketFactory(SocketProtector protector) {
            this.protector = protector;
        }

        @Override
        public Socket createSocket() throws IOException {
            SocketChannel channel = SocketChannel.open();
            if (!protector.protectSocket(descriptorOf(channel))) {
                channel.close();
                throw new IOException("dtls_socket_protect_failed");
            }
            return channel.socket();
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
    }
}
