/*
 * A single-method callback taking a status, an error code and a boolean flag.
 */
package com.galrilin.app;

public interface FailureCallback {
    void notify(String status, String errorCode, boolean fatal);
}
