/*
 * Stands in for React Native's WritableNativeArray: an array that native code fills for JavaScript.
 */
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableArray {
    public void pushString(String value) {
        values.add(value);
    }

    public void pushMap(ReadableMap value) {
        values.add(value);
    }
}
