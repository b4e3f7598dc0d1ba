/*
 * A single-method callback taking a session id, a reason and whether a retry may help.
 */
package com.galrilin.app;

public interface FailureCallback {
    void notify(String sessionId, String reason, boolean retryable);
}
