/*
 * Stands in for Android's "AndroidKeyStore" security provider, which Robolectric lacks. Keys live in
 * memory for the process, by alias: EC P-256 key pairs and AES keys generated from a
 * KeyGenParameterSpec. A key pair made with an attestation challenge gets a chain of three
 * certificates (leaf, intermediate, root of a per-process attestation authority) whose leaf carries
 * the challenge in the key attestation extension; without a challenge it gets one self-signed
 * certificate, as on a device.
 */
package com.galrilin.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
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

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class HostKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";
    /** Android's key attestation extension; its KeyDescription carries the challenge. */
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair rootKey;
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
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new HostKeyStore());
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported params class: " + params + ". Supported: KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return null;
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
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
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
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            synchronized (ENTRIES) {
                for (String alias : ENTRIES.keySet()) {
                    if (certificate.equals(engineGetCertificate(alias))) return alias;
                }
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("key import is not part of this stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("key import is not part of this stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("certificate import is not part of this stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can only store the AndroidKeyStore in memory");
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec candidate = requireSpec(params);
            AlgorithmParameterSpec curve = candidate.getAlgorithmParameterSpec();
            boolean p256 = curve == null
                || curve instanceof ECGenParameterSpec
                && java.util.Arrays.asList("secp256r1", "p-256", "prime256v1")
                    .contains(((ECGenParameterSpec) curve).getName().toLowerCase(java.util.Locale.ROOT));
            if (!p256 || candidate.getKeySize() != -1 && candidate.getKeySize() != 256) {
                throw new InvalidAlgorithmParameterException("only EC P-256 keys are supported");
            }
            spec = candidate;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPair pair = newP256();
                byte[] challenge = spec.getAttestationChallenge();
                X509Certificate[] chain = challenge == null
                    ? new X509Certificate[] {
                        certificate(spec.getCertificateSubject(), spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                            spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), pair.getPublic(), pair.getPrivate(), null, false),
                    }
                    : attestedChain(pair, challenge, spec);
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
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec candidate = requireSpec(params);
            int bits = candidate.getKeySize() == -1 ? 128 : candidate.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + bits);
            }
            spec = candidate;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            byte[] material = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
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
            Date from = new Date(System.currentTimeMillis() - 86_400_000L);
            Date until = new Date(from.getTime() + 20L * 365 * 86_400_000L);
            X500Principal root = new X500Principal("CN=Host Attestation Root");
            X500Principal intermediate = new X500Principal("CN=Host Attestation Intermediate");
            rootKey = newP256();
            intermediateKey = newP256();
            rootCert = certificate(root, root, BigInteger.ONE, from, until, rootKey.getPublic(), rootKey.getPrivate(), null, true);
            intermediateCert = certificate(intermediate, root, BigInteger.TWO, from, until, intermediateKey.getPublic(), rootKey.getPrivate(), null, true);
        }
        X509Certificate leaf = certificate(spec.getCertificateSubject(), intermediateCert.getSubjectX500Principal(),
            spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
            pair.getPublic(), intermediateKey.getPrivate(), keyDescription(challenge, spec.getPurposes()), false);
        return new X509Certificate[] {leaf, intermediateCert, rootCert};
    }

    /**
     * KeyDescription as Android's key attestation documents it: attestation and KeyMint versions and
     * security levels (software), the challenge, an empty unique id, then the software-enforced list
     * (purpose, algorithm EC, key size 256, curve P-256) and an empty hardware-enforced list.
     */
    private static DERSequence keyDescription(byte[] challenge, int purposes) {
        ASN1EncodableVector purposeSet = new ASN1EncodableVector();
        int[][] purposeTags = {
            {KeyProperties.PURPOSE_ENCRYPT, 0}, {KeyProperties.PURPOSE_DECRYPT, 1},
            {KeyProperties.PURPOSE_SIGN, 2}, {KeyProperties.PURPOSE_VERIFY, 3},
        };
        for (int[] purpose : purposeTags) {
            if ((purposes & purpose[0]) != 0) purposeSet.add(new ASN1Integer(purpose[1]));
        }
        ASN1EncodableVector softwareEnforced = new ASN1EncodableVector();
        softwareEnforced.add(new DERTaggedObject(true, 1, new DERSet(purposeSet)));
        softwareEnforced.add(new DERTaggedObject(true, 2, new ASN1Integer(3)));
        softwareEnforced.add(new DERTaggedObject(true, 3, new ASN1Integer(256)));
        softwareEnforced.add(new DERTaggedObject(true, 10, new ASN1Integer(1)));
        ASN1EncodableVector description = new ASN1EncodableVector();
        description.add(new ASN1Integer(300));
        description.add(new ASN1Enumerated(0));
        description.add(new ASN1Integer(300));
        description.add(new ASN1Enumerated(0));
        description.add(new DEROctetString(challenge));
        description.add(new DEROctetString(new byte[0]));
        description.add(new DERSequence(softwareEnforced));
        description.add(new DERSequence());
        return new DERSequence(description);
    }

    private static X509Certificate certificate(X500Principal subject, X500Principal issuer, BigInteger serial, Date from, Date until,
                                               PublicKey key, PrivateKey signer, DERSequence attestation, boolean authority) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, from, until, subject, key);
        if (authority) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        if (attestation != null) {
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
        }
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
