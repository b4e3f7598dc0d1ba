/*
 * Stands in for React Native's ReactNativeApplicationEntryPoint: SoLoader, the library, the new architecture.
 */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
        SoLoader.init();
        NativeLoader.loadLibrary("reactnative");
        DefaultNewArchitectureEntryPoint.load();
    }
}
