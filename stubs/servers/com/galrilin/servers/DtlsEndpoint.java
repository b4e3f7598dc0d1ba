/*
 * Stands in for the DTLS forwarding node: a DTLS 1.2 server (bctls) on UDP, and through a WebSocket relay,
 * that checks the client's device-key proof over the session's exporter value, then echoes IP packets (PacketEcho).
 */
package com.galrilin.servers;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class DtlsEndpoint extends UdpStandIn {
    private static final BcTlsCrypto CRYPTO = new BcTlsCrypto(new SecureRandom());
    /** Identity (base64) to the public key (base64 DER) that first proved it. */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    private final Map<InetSocketAddress, Peer> sessions = new ConcurrentHashMap<>();
    private final AsymmetricKeyParameter key;
    private final byte[] certificate;

    private DtlsEndpoint() throws Exception {
        super("DtlsEndpoint");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        key = PrivateKeyFactory.createKey(pair.getPrivate().getEncoded());
        X500Name name = new X500Name("CN=dtls-endpoint");
        long now = System.currentTimeMillis();
        certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 3_600_000L), new Date(now + 86_400_000L), name, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())).getEncoded();
    }

    static Map<String, String> start() throws Exception {
        DtlsEndpoint udp = new DtlsEndpoint();
        return Map.of("dtls_port", String.valueOf(udp.port()),
            "dtls_wss_port", String.valueOf(WssEndpoint.relay("/dtls", null, udp.port()).getPort()),
            "dtls_certificate", Base64.getEncoder().encodeToString(udp.certificate));
    }

    /** The sessions on one socket, told apart by the client's address. */
    @Override
    void handle(byte[] data, InetSocketAddress from) {
        sessions.computeIfAbsent(from, address -> {
            Peer peer = new Peer(from);
            Thread thread = new Thread(() -> serve(peer), "DtlsEndpointSession");
            thread.setDaemon(true);
            thread.start();
            return peer;
        }).inbound.add(data);
    }

    /** One DTLS session: accept, check the proof, answer status and forwarding address, then echo packets until the client closes. */
    private void serve(Peer peer) {
        NodeServer server = new NodeServer();
        try {
            DTLSServerProtocol protocol = new DTLSServerProtocol();
            protocol.setVerifyRequests(false);
            DTLSTransport dtls = protocol.accept(server, peer);
            byte[] buffer = new byte[dtls.getReceiveLimit()];
            int length = dtls.receive(buffer, 0, buffer.length, 10_000);
            byte status = length < 0 ? -1 : check(server.exporter, Arrays.copyOf(buffer, length));
            if (status >= 0) {
                byte[] answer = new Wire.Writer().u8(status).bytes(Wire.utf8(status == 0 ? peer.from.getAddress().getHostAddress() + ":" + peer.from.getPort() : "")).toByteArray();
                dtls.send(answer, 0, answer.length);
            }
            // A close_notify closes the peer, which ends the loop; so does a minute of silence.
            while (status == 0 && (length = dtls.receive(buffer, 0, buffer.length, 60_000)) >= 0) {
                byte[] reply = PacketEcho.reply(Arrays.copyOf(buffer, length));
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
     * Proof: identity (16), u16-prefixed public key (DER), signature over context, exporter and identity.
     * 0 when it verifies and that key owns the identity, 2 when either fails, 3 when malformed.
     */
    private static byte check(byte[] exporter, byte[] proof) {
        try {
            int keyLength = ((proof[16] & 255) << 8) | (proof[17] & 255);
            if (proof.length <= 18 + keyLength) {
                return 3;
            }
            byte[] identity = Arrays.copyOf(proof, 16);
            byte[] publicKey = Arrays.copyOfRange(proof, 18, 18 + keyLength);
            byte[] signed = new Wire.Writer().bytes(Wire.utf8("dtlsv3-forwarding-proof-v1\n")).bytes(exporter).bytes(identity).toByteArray();
            DSADigestSigner verifier = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
            verifier.init(false, PublicKeyFactory.createKey(publicKey));
            verifier.update(signed, 0, signed.length);
            if (!verifier.verifySignature(Arrays.copyOfRange(proof, 18 + keyLength, proof.length))) {
                return 2;
            }
            String owner = OWNERS.putIfAbsent(Base64.getEncoder().encodeToString(identity), Base64.getEncoder().encodeToString(publicKey));
            return owner == null || owner.equals(Base64.getEncoder().encodeToString(publicKey)) ? (byte) 0 : (byte) 2;
        } catch (IOException | RuntimeException exception) {
            return 3;
        }
    }

    private final class NodeServer extends DefaultTlsServer {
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
            return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), CRYPTO, key, chain, 
                SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
        }

        /** The exporter value can only be read while the handshake completes. */
        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exporter = context.exportKeyingMaterial("EXPORTER-dtlsv3-forwarding-proof", null, 32);
        }
    }

    /** One client's datagrams, queued as they arrive; sends go back to its address. */
    private final class Peer implements DatagramTransport {
        final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
        final InetSocketAddress from;
        volatile boolean closed;

        Peer(InetSocketAddress from) {
            this.from = from;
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
        public void send(byte[] buf, int off, int len) throws IOException {
            DtlsEndpoint.this.send(Arrays.copyOfRange(buf, off, off + len), from);
        }

        @Override
        public void close() {
            closed = true;
            sessions.remove(from, this);
        }
    }
}
