/*
 * Contract for a DTLS backend: loadKeyMaterial returns a String from a challenge, a key alias and
 * whether a missing key may be created, and openSession builds a Transport from a context, a
 * DtlsConfig, a network and the protect and failure callbacks.
 */
package com.galrilin.app;

import android.content.Context;
import android.net.Network;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface DtlsBackend {
    String loadKeyMaterial(String challenge, String keyAlias, boolean createIfMissing) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException;

    Transport openSession(Context context, DtlsConfig config, Network network, Function1 protect, Function2 onFailure) throws IOException;
}
