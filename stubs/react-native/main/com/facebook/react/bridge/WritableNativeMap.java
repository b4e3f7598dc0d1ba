/*
 * Stands in for React Native's WritableNativeMap: a map that native code fills for JavaScript.
 * Numbers are kept as Double, as JavaScript holds them.
 */
package com.facebook.react.bridge;

public class WritableNativeMap extends ReadableMap {
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }

    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }
}
