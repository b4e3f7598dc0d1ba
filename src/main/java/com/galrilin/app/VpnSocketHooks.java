/*
 * Static stop hook whose body is empty, so calling it has no effect.
 */
package com.galrilin.app;

public abstract class VpnSocketHooks {
    public static void onStop() {
    }
}
