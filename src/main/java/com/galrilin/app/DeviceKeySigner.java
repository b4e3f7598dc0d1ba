/*
 * Supplies the DTLS library with a public key and signatures from one Android Keystore private key
 * entry, looked up by alias once in the constructor. publicKeyDER returns the encoded public key
 * of the entry's certificate, and signMessage signs with SHA256withECDSA using the private key.
 */
package com.galrilin.app;

import dtlsv3.NativeMessageSigner;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import kotlin.jvm.internal.Intrinsics;

final class DeviceKeySigner implements NativeMessageSigner {
    private final KeyStore keyStore;
    private final KeyStore.PrivateKeyEntry privateKeyEntry;

    public DeviceKeySigner(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        Intrinsics.checkNotNullParameter(alias, "alias");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before getEntry; null means no input stream or password.
        keyStore.load(null);
        this.keyStore = keyStore;
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        KeyStore.PrivateKeyEntry privateKeyEntry = entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
        // A missing alias or an entry that is not a private key entry throws here, which
        // DtlsForwarder.open turns into a device-key failure.
        if (privateKeyEntry == null) {
            throw new IllegalStateException("Android DTLS requires the enrolled device key");
        }
        this.privateKeyEntry = privateKeyEntry;
    }

    @Override
    public byte[] publicKeyDER() {
        byte[] encoded = this.privateKeyEntry.getCertificate().getPublicKey().getEncoded();
        Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
        return encoded;
    }

    @Override
    public byte[] signMessage(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Intrinsics.checkNotNullParameter(message, "message");
        // A fresh Signature per call keeps no signing state between calls.
        Signature signatureInstance = Signature.getInstance("SHA256withECDSA");
        signatureInstance.initSign(this.privateKeyEntry.getPrivateKey());
        signatureInstance.update(message);
        byte[] signature = signatureInstance.sign();
        Intrinsics.checkNotNullExpressionValue(signature, "run(...)");
        return signature;
    }
}
