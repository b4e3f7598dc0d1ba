/*
 * Stands in for SoLoader, which is served only as an Android AAR. A desktop JVM has no .so files:
 * loading a library records its name, and the other questions get the answers of a loader with no
 * native library files (no path on disk for any library, source version 0).
 */
package com.facebook.soloader;

import com.facebook.soloader.nativeloader.NativeLoader;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoLoader {
    private static final Set<String> loadedLibraries = ConcurrentHashMap.newKeySet();

    /** Makes this loader the one that NativeLoader uses, through u_2. */
    public static void init() {
        NativeLoader.initIfUninitialized(new u_2());
    }

    /** True when this call loaded the library, false when it had been loaded before. */
    public static boolean loadLibrary(String shortName, int loadFlags) {
        return loadedLibraries.add(shortName);
    }

    public static String getLibraryPath(String libName) {
        return null;
    }

    public static int getSoSourcesVersion() {
        return 0;
    }
}
