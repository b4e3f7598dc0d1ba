/*
 * Empty abstract class with no members, fields or behavior of its own.
 */
package com.galrilin.app;

public abstract class RouteBase {
}
