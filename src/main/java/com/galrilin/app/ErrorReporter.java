/*
 * Reports a session's tunnel start: either failed with a reason, or connected.
 */
package com.galrilin.app;

public interface ErrorReporter {
    void reportError(String sessionId, String reason);

    void reportConnected(String sessionId);
}
