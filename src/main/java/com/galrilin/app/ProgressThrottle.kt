/*
 * Rate-limits progress reports, emitting only when enough bytes or enough time has passed since
 * the last emitted point.
 */
package com.galrilin.app

class ProgressThrottle(
  private val minBytesStep: Long = 1024L,
  private val minIntervalMs: Long = 1000L,
) {
  private var lastBytes: Long = 0L
  private var lastTimeMs: Long = 0L

  init {
    require(minBytesStep > 0L)
    require(minIntervalMs > 0L)
  }

  fun shouldEmit(bytes: Long, timeMs: Long): Boolean {
    // A counter or clock that went backwards resets the baseline and always emits.
    if (bytes < lastBytes || timeMs < lastTimeMs) {
      remember(bytes, timeMs)
      return true
    }
    // Unchanged bytes never emit, however much time has passed.
    if (bytes <= lastBytes) return false
    val bytesDelta = bytes - lastBytes
    val timeDelta = timeMs - lastTimeMs
    // Both thresholds must be missed to suppress an emit. With the defaults, (500 bytes, 300 ms)
    // after (0, 0) returns false and keeps the baseline, so a later (1100, 400) emits.
    if (bytesDelta < minBytesStep && timeDelta < minIntervalMs) return false
    remember(bytes, timeMs)
    return true
  }

  fun remember(bytes: Long, timeMs: Long) {
    lastBytes = bytes
    lastTimeMs = timeMs
  }
}
