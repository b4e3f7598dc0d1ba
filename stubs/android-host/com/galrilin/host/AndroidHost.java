/*
 * Stands in for what an Android device sets up before an app runs and Robolectric does not: the
 * "AndroidKeyStore" security provider (installed once per process, as at a process's start) and
 * the device's ANDROID_ID (16 lowercase hex digits, one value for the process), and a default
 * network that reaches the internet, as a device's validated mobile network does.
 */
package com.galrilin.host;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.security.SecureRandom;

public final class AndroidHost {
    private static final String ANDROID_ID = String.format("%016x", new SecureRandom().nextLong());

    private AndroidHost() {
    }

    public static void install(Application app) {
        HostKeyStore.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        if (capabilities == null) capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadows.shadowOf(capabilities);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }
}
