/*
 * Sliding anti-replay window over 64-bit sequence numbers. accept records a sequence it lets
 * through; wouldAccept only asks. A sequence is refused when it was seen already or lies at or
 * below the newest one less the window size.
 */
package com.galrilin.app

class ReplayWindow(private val size: Int) {
  private var highest = -1L
  private val seen = java.util.BitSet(size)

  @Synchronized
  fun wouldAccept(sequence: Long): Boolean {
    if (sequence < 0L) return false
    if (highest < 0L || sequence > highest) return true
    val distance = highest - sequence
    return distance < size && !seen[((sequence % size).toInt())]
  }

  @Synchronized
  fun accept(sequence: Long): Boolean {
    if (!wouldAccept(sequence)) return false
    if (highest < 0L || sequence > highest) {
      val shift = if (highest < 0L) size.toLong() else sequence - highest
      if (shift >= size) {
        seen.clear()
      } else {
        for (step in 1..shift) seen.clear(((highest + step) % size).toInt())
      }
      highest = sequence
    }
    seen.set((sequence % size).toInt())
    return true
  }
}
