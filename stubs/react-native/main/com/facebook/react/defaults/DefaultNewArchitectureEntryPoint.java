/*
 * Stands in for React Native's DefaultNewArchitectureEntryPoint: Fabric is on once React Native has
 * been loaded with the new architecture.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    private static volatile boolean fabricEnabled;

    private DefaultNewArchitectureEntryPoint() {
    }

    public static void load() {
        fabricEnabled = true;
    }

    public static boolean getFabricEnabled() {
        return fabricEnabled;
    }
}
