/*
 * Stands in for the DTLS forwarding node on 127.0.0.1: a DTLS 1.2 server (BouncyCastle bctls) with
 * a self-signed P-256 certificate, reached over UDP and over WebSocket binary messages
 * (mockwebserver3). The first application record must prove the client: the device key's
 * signature over the session's exporter value and the client's identity, checked against the public
 * key sent with it; an identity belongs to the first key that proves it, and a signature by any
 * other key is refused for it. The node answers 0 and the forwarding address, or 2 (refused) or 3
 * (malformed); after that it answers each IP packet as the far end would (PacketEcho).
 */
package com.galrilin.servers;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class DtlsEndpoint {
    private static final String EXPORTER_LABEL = "EXPORTER-dtlsv3-forwarding-proof";
    private static final byte[] PROOF_CONTEXT = "dtlsv3-forwarding-proof-v1\n".getBytes(StandardCharsets.UTF_8);
    private static final BcTlsCrypto CRYPTO = new BcTlsCrypto(new SecureRandom());
    private static AsymmetricCipherKeyPair key;
    private static byte[] certificate;
    /** Identity (base64) to the public key (base64 DER) that first proved it. */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    private static Map<String, String> variables;

    private DtlsEndpoint() {
    }

    public static synchronized Map<String, String> start() {
        if (variables != null) {
            return variables;
        }
        try {
            X9ECParameters curve = CustomNamedCurves.getByName("secp256r1");
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(new ECNamedDomainParameters(SECObjectIdentifiers.secp256r1, curve), new SecureRandom()));
            key = generator.generateKeyPair();
            X500Name name = new X500Name("CN=dtls-endpoint");
            long now = System.currentTimeMillis();
            AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withECDSA");
            AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm);
            certificate = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 3_600_000L), new Date(now + 86_400_000L), name,
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(key.getPublic()))
                .build(new BcECContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(key.getPrivate()))
                .getEncoded();

            UdpNode udp = new UdpNode();
            MockWebServer wss = new MockWebServer();
            wss.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse.Builder().webSocketUpgrade(new WssPeer()).build();
                }
            });
            wss.start(InetAddress.getLoopbackAddress(), 0);

            Map<String, String> result = new HashMap<>();
            result.put("dtls_port", String.valueOf(udp.port()));
            result.put("dtls_wss_port", String.valueOf(wss.getPort()));
            result.put("dtls_certificate", Base64.getEncoder().encodeToString(certificate));
            variables = result;
            return variables;
        } catch (Exception exception) {
            throw new IllegalStateException("DTLS endpoint failed to start", exception);
        }
    }

    /** One DTLS session: accept, check the proof, then answer packets until the client closes. */
    private static void serve(Peer peer) {
        NodeServer server = new NodeServer();
        try {
            DTLSServerProtocol protocol = new DTLSServerProtocol();
            protocol.setVerifyRequests(false);
            DTLSTransport dtls = protocol.accept(server, peer);
            byte[] buffer = new byte[dtls.getReceiveLimit()];
            int length = -1;
            long deadline = System.currentTimeMillis() + 10_000;
            while (length < 0 && !server.closed && System.currentTimeMillis() < deadline) {
                length = dtls.receive(buffer, 0, buffer.length, 1000);
            }
            if (length < 0) {
                dtls.close();
                return;
            }
            byte status = check(server.exporter, Arrays.copyOf(buffer, length));
            byte[] address = (status == 0 ? peer.address() : "").getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[1 + address.length];
            answer[0] = status;
            System.arraycopy(address, 0, answer, 1, address.length);
            dtls.send(answer, 0, answer.length);
            while (status == 0 && !server.closed) {
                length = dtls.receive(buffer, 0, buffer.length, 1000);
                byte[] reply = length > 0 ? PacketEcho.reply(Arrays.copyOf(buffer, length)) : null;
                if (reply != null) {
                    dtls.send(reply, 0, reply.length);
                }
            }
            dtls.close();
        } catch (IOException | RuntimeException exception) {
            if (!peer.closed) {
                System.err.println("DtlsEndpoint: " + exception);
            }
        } finally {
            peer.close();
        }
    }

    /**
     * 0 when the signature over context, exporter and identity verifies with the sent key and that
     * key owns the identity, 2 when either fails, 3 when malformed.
     */
    private static byte check(byte[] exporter, byte[] proof) {
        if (proof.length < 18) {
            return 3;
        }
        int keyLength = ((proof[16] & 255) << 8) | (proof[17] & 255);
        if (proof.length <= 18 + keyLength) {
            return 3;
        }
        byte[] identity = Arrays.copyOfRange(proof, 0, 16);
        try {
            DSADigestSigner verifier = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
            verifier.init(false, PublicKeyFactory.createKey(Arrays.copyOfRange(proof, 18, 18 + keyLength)));
            verifier.update(PROOF_CONTEXT, 0, PROOF_CONTEXT.length);
            verifier.update(exporter, 0, exporter.length);
            verifier.update(identity, 0, identity.length);
            if (!verifier.verifySignature(Arrays.copyOfRange(proof, 18 + keyLength, proof.length))) {
                return 2;
            }
            String publicKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(proof, 18, 18 + keyLength));
            String owner = OWNERS.putIfAbsent(Base64.getEncoder().encodeToString(identity), publicKey);
            return owner == null || owner.equals(publicKey) ? (byte) 0 : (byte) 2;
        } catch (IOException | RuntimeException exception) {
            return 3;
        }
    }

    private static final class NodeServer extends DefaultTlsServer {
        volatile boolean closed;
        volatile byte[] exporter;

        NodeServer() {
            super(CRYPTO);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return new int[] {CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256};
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
            Certificate chain = new Certificate(new TlsCertificate[] {CRYPTO.createCertificate(certificate)});
            return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), CRYPTO, key.getPrivate(), chain,
                SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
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

    /** The datagrams of one client, queued by whoever receives them; sends go back through the carrier. */
    private abstract static class Peer implements DatagramTransport {
        final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
        volatile boolean closed;

        abstract String address();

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
            byte[] datagram;
            try {
                datagram = inbound.poll(Math.max(waitMillis, 1), TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                throw new java.io.InterruptedIOException();
            }
            if (datagram == null) {
                if (closed) {
                    throw new IOException("peer gone");
                }
                return -1;
            }
            int length = Math.min(len, datagram.length);
            System.arraycopy(datagram, 0, buf, off, length);
            return length;
        }

        @Override
        public void close() {
            closed = true;
        }

        final void start() {
            Thread thread = new Thread(() -> serve(this), "DtlsEndpointSession");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Carrier "udp": the sessions on one socket, told apart by the client's address. */
    private static final class UdpNode extends UdpStandIn {
        private final Map<InetSocketAddress, Peer> sessions = new ConcurrentHashMap<>();

        UdpNode() throws IOException {
            super("DtlsEndpointUdp");
        }

        @Override
        void handle(byte[] data, InetSocketAddress from) {
            Peer peer = sessions.get(from);
            if (peer == null) {
                peer = new Peer() {
                    @Override
                    String address() {
                        return from.getAddress().getHostAddress() + ":" + from.getPort();
                    }

                    @Override
                    public void send(byte[] buf, int off, int len) throws IOException {
                        UdpNode.this.send(Arrays.copyOfRange(buf, off, off + len), from);
                    }

                    @Override
                    public void close() {
                        super.close();
                        sessions.remove(from, this);
                    }
                };
                sessions.put(from, peer);
                peer.start();
            }
            peer.inbound.add(data);
        }
    }

    /** Carrier "wss": one session per WebSocket, one DTLS datagram per binary message. */
    private static final class WssPeer extends WebSocketListener {
        private volatile WebSocket webSocket;
        private final Peer peer = new Peer() {
            @Override
            String address() {
                return "wss:" + Integer.toHexString(System.identityHashCode(this));
            }

            @Override
            public void send(byte[] buf, int off, int len) throws IOException {
                if (!webSocket.send(ByteString.of(buf, off, len))) {
                    throw new IOException("websocket closed");
                }
            }

            @Override
            public void close() {
                super.close();
                webSocket.close(1000, null);
            }
        };

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            peer.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            peer.inbound.add(bytes.toByteArray());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            peer.closed = true;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            peer.closed = true;
        }
    }
}
