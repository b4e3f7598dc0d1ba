/*
 * Reports either an error with a code and message, or a bare warning.
 */
package com.galrilin.app;

public interface ErrorReporter {
    void reportError(String errorCode, String message);

    void reportWarning(String message);
}
