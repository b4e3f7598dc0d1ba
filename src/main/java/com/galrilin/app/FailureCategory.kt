/*
 * Classifies failures into categories, each flagged as retryable or not. fromCode maps integer
 * codes 2, 3 and 4 to the three non-retryable categories.
 */
package com.galrilin.app

enum class FailureCategory(val isRetryable: Boolean) {
    RETRYABLE(true),
    ACCESS_DENIED(false),
    INVALID_CONFIGURATION(false),
    CANCELLED(false),
    ;

    companion object {
        // Unknown codes are treated as retryable.
        fun fromCode(code: Int): FailureCategory = when (code) {
            2 -> ACCESS_DENIED
            3 -> INVALID_CONFIGURATION
            4 -> CANCELLED
            else -> RETRYABLE
        }
    }
}
