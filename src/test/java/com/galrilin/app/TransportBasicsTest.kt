/*
 * Exercises ReplayWindow(64) by example; wouldAccept only checks a number, while accept also
 * records it.
 */
package com.galrilin.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportBasicsTest {
  @Test
  fun replayWindowAcceptsNewRefusesRepeatsAndStaleAndMovesForward() {
    val window = ReplayWindow(64)
    assertTrue(window.accept(10))
    assertFalse(window.accept(10))
    assertTrue(window.wouldAccept(9))
    assertTrue(window.wouldAccept(9))
    assertTrue(window.accept(9))
    assertTrue(window.accept(100))
    // After 100 is accepted, 100 - 64 = 36 is too old, while 37 is still new once and then
    // refused.
    assertFalse(window.wouldAccept(36))
    assertTrue(window.accept(37))
    assertFalse(window.accept(37))
    assertTrue(window.accept(200))
    assertFalse(window.accept(100))
    assertTrue(window.accept(199))
  }
}
