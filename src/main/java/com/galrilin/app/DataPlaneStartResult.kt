/*
 * Reports whether a data-plane start succeeded, why not, and whether retrying makes sense.
 */
package com.galrilin.app

data class DataPlaneStartResult(
    val started: Boolean,
    val reason: String = "",
    val retryable: Boolean = false,
) {
    override fun toString(): String =
        "GalriLinDataPlaneStartResult(started=$started, reason=$reason, retryable=$retryable)"
}
