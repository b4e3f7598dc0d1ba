/*
 * NativeLoader's delegate: hands each request to SoLoader.loadLibrary with a translated flag
 * value.
 */
package com.facebook.soloader;

import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

public class NativeLoaderToSoLoaderDelegate implements NativeLoaderDelegate {
    @Override
    public boolean loadLibrary(String libName, int flags) {
        // The caller's SKIP_MERGED_JNI_ONLOAD (bit 0) maps to SoLoader flag 16.
        return SoLoader.loadLibrary(libName, (flags & SKIP_MERGED_JNI_ONLOAD) != 0 ? 16 : 0);
    }

    @Override
    public String getLibraryPath(String libName) {
        return SoLoader.getLibraryPath(libName);
    }

    @Override
    public int getSoSourcesVersion() {
        return SoLoader.getSoSourcesVersion();
    }
}
