package com.galrilin.app

import org.junit.Assert.assertEquals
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
    assertFalse(window.wouldAccept(36))
    assertTrue(window.accept(37))
    assertFalse(window.accept(37))
    assertTrue(window.accept(200))
    assertFalse(window.accept(100))
    assertTrue(window.accept(199))
  }

  @Test
  fun createTunnelDispatchesByKind() {
    val protect: (Any) -> Boolean = { true }
    val onFailure: (String, Boolean) -> Unit = { _, _ -> }
    fun create(kind: String) = TunnelSupport.createTunnel(config(kind), protect, protect, null, onFailure)
    assertEquals(DataPlaneUdpTransport::class.java, create("udp_dev").javaClass)
    assertEquals(WssTransport::class.java, create("wss").javaClass)
    val fallback = create("scaffold_drop")
    assertEquals(ScaffoldPacketTransport::class.java, fallback.javaClass)
    assertEquals(Disposition.DROPPED, fallback.send("s1", ByteArray(20), 20).disposition)
  }

  private fun config(kind: String) = TunnelConfig(
    "s1", "session", kind, "raw_udp_dev", "127.0.0.1", 9, 65535, 500,
    "ws://127.0.0.1:1/x", "rapido", 1000, 65535, "u-1", "d-1", "c-1", 1L, 2L, 0, 1, 1, 0, "", "",
    "10.0.0.2", 32, emptyList(), emptyList(), emptyList(), 1400, emptyList(),
  )
}
