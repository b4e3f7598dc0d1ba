/*
 * Turns a stream of reasons into a single threshold signal. Callers pass each reason to
 * recordFailure, and reset sets the count back to zero and re-arms the signal.
 */
package com.galrilin.app

/**
 * Counts keepalive failures and reports once when the count reaches
 * the configured threshold.
 *
 * Failures counted: android_keepalive_send_failed, android_keepalive_ack_timeout.
 * All other reasons are ignored.
 */
class FailureTracker(private val threshold: Int = 2) {

    var failureCount = 0
        private set

    /**
     * This flag latches after the first true return. Later failures still add to the count, but
     * they report nothing until reset.
     */
    private var thresholdReached = false

    fun reset() {
        failureCount = 0
        thresholdReached = false
    }

    /**
     * Records a failure event for [reason].
     *
     * Returns true if the threshold was just reached.
     * Returns false for non-failure reasons or if the threshold was already
     * reached since the last [reset].
     */
    fun recordFailure(reason: String): Boolean {
        val isFailure = reason == "android_keepalive_send_failed" ||
            reason == "android_keepalive_ack_timeout"
        if (!isFailure) return false

        // With the default threshold of 2, the first counted failure returns false and the second
        // returns true. A third returns false and leaves failureCount at 3.
        failureCount++
        if (!thresholdReached && failureCount >= threshold) {
            thresholdReached = true
            return true
        }
        return false
    }
}
