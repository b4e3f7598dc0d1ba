/*
 * Declares an empty abstract class that has no members.
 */
package com.galrilin.app;

public abstract class TunnelBase2 {
}
