/*
 * An empty abstract class that declares no fields or methods.
 */
package com.galrilin.app;

public abstract class ReservedBaseTwo {
}
