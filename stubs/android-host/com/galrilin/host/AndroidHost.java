/*
 * Stands in for what an Android device sets up before an app runs and Robolectric does not: the
 * "AndroidKeyStore" security provider (installed once per process, as at a process's start) and
 * the device's ANDROID_ID (16 lowercase hex digits, one value for the process).
 */
package com.galrilin.host;

import android.app.Application;
import android.provider.Settings;

import java.security.SecureRandom;

public final class AndroidHost {
    private static final String ANDROID_ID = String.format("%016x", new SecureRandom().nextLong());

    private AndroidHost() {
    }

    public static void install(Application app) {
        HostKeyStore.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
