/*
 * Stands in for SoLoader (an Android AAR): a desktop JVM has no .so files, so loading records the name
 * and the other answers are those of a loader without library files.
 */
package com.facebook.soloader;

import com.facebook.soloader.nativeloader.NativeLoader;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoLoader {
    private static final Set<String> loadedLibraries = ConcurrentHashMap.newKeySet();

    /** Makes this loader the one that NativeLoader uses, through NativeLoaderToSoLoaderDelegate. */
    public static void init() {
        NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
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
