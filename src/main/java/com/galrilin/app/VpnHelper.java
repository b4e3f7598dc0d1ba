/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.galrilin.app;

public abstract class VpnHelper {
}
