/*
 * Stands in for Android's "AndroidKeyStore" provider, which Robolectric lacks: EC P-256 and AES keys in
 * memory by alias; a key pair with an attestation challenge gets a three-certificate attestation chain.
 */
package com.galrilin.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class HostKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair intermediateKey;
    private static X509Certificate rootCert;
    private static X509Certificate intermediateCert;

    public HostKeyStore() {
        super(NAME, "1.0", "AndroidKeyStore stand-in: keys in memory for the process");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider once per process (a provider from another class loader is replaced). */
    static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == HostKeyStore.class) return;
        Security.removeProvider(NAME);
        Security.addProvider(new HostKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : ((X509Certificate) certificate).getNotBefore();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // This always returns false, and setCertificateEntry throws, so no trusted-certificate
            // entry can exist here; AndroidKeyStore stores and reports such entries.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return Collections.list(engineAliases()).stream().filter(alias -> certificate.equals(engineGetCertificate(alias))).findFirst().orElse(null);
        }

        // Keys are made only by the generators here: importing and storing are not part of this stand-in.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type fails here with ClassCastException, and the spec's key size
            // and curve are never read, so every pair is P-256. AndroidKeyStore rejects other
            // parameter types with InvalidAlgorithmParameterException and honours the size, e.g.
            // 384 gives P-384.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPair pair = newP256();
                byte[] challenge = spec.getAttestationChallenge();
                X509Certificate[] chain = challenge == null
                    ? new X509Certificate[] {
                        certificate(spec, spec.getCertificateSubject(), spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                            pair.getPublic(), pair.getPrivate(), null, false),
                    }
                    : attestedChain(pair, challenge, spec);
                // The stored private key is an ordinary software key: getEncoded returns its
                // bytes, and the spec's purposes and digests are not enforced. AndroidKeyStore
                // private keys return null from getEncoded and refuse uses the spec did not allow.
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // A spec without a key size (-1) makes a 128-bit key.
            byte[] material = new byte[Math.max(spec.getKeySize(), 128) / 8];
            // The size is not checked: 64 still makes 16 bytes and 200 makes 25, while
            // AndroidKeyStore accepts only 128, 192 or 256. The key's getEncoded also returns
            // these bytes, where AndroidKeyStore's returns null.
            RANDOM.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    private static KeyPair newP256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    /** Leaf (the new key, carrying the challenge), intermediate, root: the device's attestation. */
    private static synchronized X509Certificate[] attestedChain(KeyPair pair, byte[] challenge, KeyGenParameterSpec spec) throws Exception {
        if (rootCert == null) {
            X500Principal root = new X500Principal("CN=Host Attestation Root");
            KeyPair rootKey = newP256();
            intermediateKey = newP256();
            rootCert = certificate(spec, root, root, BigInteger.ONE, rootKey.getPublic(), rootKey.getPrivate(), null, true);
            intermediateCert = certificate(spec, new X500Principal("CN=Host Attestation Intermediate"), root, BigInteger.TWO,
                intermediateKey.getPublic(), rootKey.getPrivate(), null, true);
        }
        X509Certificate leaf = certificate(spec, spec.getCertificateSubject(), intermediateCert.getSubjectX500Principal(),
            spec.getCertificateSerialNumber(), pair.getPublic(), intermediateKey.getPrivate(), keyDescription(challenge), false);
        // The root is a key made in this process, so unlike a device's chain this one does not end
        // at the platform's attestation roots, and a verifier pinned to those roots refuses it.
        return new X509Certificate[] {leaf, intermediateCert, rootCert};
    }

    /** KeyDescription (Android's key attestation): versions, software security levels, the challenge, no unique id or authorizations. */
    private static DERSequence keyDescription(byte[] challenge) {
        return new DERSequence(new ASN1Encodable[] {
            new ASN1Integer(300), new ASN1Enumerated(0), new ASN1Integer(300), new ASN1Enumerated(0),
            new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence(),
        });
    }

    /** A certificate valid as the spec says (by default 1970 to 2048); authorities get basicConstraints. */
    private static X509Certificate certificate(KeyGenParameterSpec spec, X500Principal subject, X500Principal issuer, BigInteger serial,
                                               PublicKey key, PrivateKey signer, DERSequence attestation, boolean authority) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, spec.getCertificateNotBefore(),
            spec.getCertificateNotAfter(), subject, key);
        if (authority) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        if (attestation != null) builder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, attestation);
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
