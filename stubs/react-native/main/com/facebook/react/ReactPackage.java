/*
 * Stands in for React Native's ReactPackage: a group of native modules (and view managers) that the
 * host asks for when it builds its context.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public interface ReactPackage {
    List<? extends ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);

    List<?> createViewManagers(ReactApplicationContext reactContext);
}
