/*
 * Stands in for React Native's ReactApplication: the Application that owns the app's ReactHost.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactHost getReactHost();
}
