/*
 * Supplies the backend operations through Dtlsv3. loadKeyMaterial asks Dtlsv3 for an enrollment
 * proof that a DeviceKeySigner for the given alias signs. openSession reads the bundled profiles
 * asset, has Dtlsv3 pick a route for the config's node, carrier, identity, chain, entry and ports,
 * and wraps that route in a DtlsForwarder transport.
 */
package com.galrilin.app;

import android.content.Context;
import android.net.Network;

import dtlsv3.Dtlsv3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class RapidoAndroidDtlsTransportProvider implements DtlsBackend {
    @Override // com.galrilin.app.DtlsBackend
    public String loadKeyMaterial(String challenge, String keyAlias, boolean createIfMissing) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        Intrinsics.checkNotNullParameter(challenge, "challenge");
        Intrinsics.checkNotNullParameter(keyAlias, "keyAlias");
        // createIfMissing is passed straight through; the check below throws if Dtlsv3 returns
        // null.
        String androidEnrollmentProof = Dtlsv3.createAndroidEnrollmentProof(challenge, createIfMissing, new DeviceKeySigner(keyAlias));
        Intrinsics.checkNotNullExpressionValue(androidEnrollmentProof, "createAndroidEnrollmentProof(...)");
        return androidEnrollmentProof;
    }

    @Override // com.galrilin.app.DtlsBackend
    public Transport openSession(Context context, DtlsConfig config, Network network, Function1 protect, Function2 onFailure) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(protect, "protect");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        // A missing or unreadable asset throws IOException before any transport exists.
        InputStream inputStream = context.getAssets().open("rapido-dtls-profiles.json");
        Intrinsics.checkNotNullExpressionValue(inputStream, "open(...)");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
        String profilesJson;
        try {
            // The whole asset is read as UTF-8 text. closeFinally closes the reader on both paths
            // and, on failure, attaches any close error to the original exception.
            profilesJson = TextStreamsKt.readText(bufferedReader);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bufferedReader, th);
            }
        }
        CloseableKt.closeFinally(bufferedReader, null);
        String routeConfig = Dtlsv3.forwardingRouteConfig(profilesJson, config.getNode(), config.getCarrier(), config.getIdentity(), config.getChain(), config.getEntry(), config.getPorts());
        // Fails with an exception if Dtlsv3 returns no route, rather than passing null on.
        Intrinsics.checkNotNull(routeConfig);
        return new DtlsForwarder(routeConfig, config, network, protect, onFailure);
    }
}
