/*
 * Stands in for React Native's ReactContextBaseJavaModule: the base of a native module, known to
 * JavaScript by getName().
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule {
    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }

    public void invalidate() {
    }
}
