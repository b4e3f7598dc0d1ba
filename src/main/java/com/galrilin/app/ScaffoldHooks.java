/*
 * Holds a static warmUp hook whose body is empty, so calling it does nothing.
 */
package com.galrilin.app;

public abstract class ScaffoldHooks {
    public static void warmUp() {
    }
}
