/*
 * Declares an empty abstract class with no members to inherit.
 */
package com.galrilin.app;

public abstract class BaseRunner {
}
