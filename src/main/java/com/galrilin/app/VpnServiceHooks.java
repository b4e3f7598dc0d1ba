/*
 * Static start hook whose body is empty, so calling it has no effect.
 */
package com.galrilin.app;

public abstract class VpnServiceHooks {
    public static void onStart() {
    }
}
