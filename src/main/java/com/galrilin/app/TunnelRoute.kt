/*
 * One IPv4 route of a tunnel: a network address and its prefix length.
 */
package com.galrilin.app

data class TunnelRoute(
  val address: String,
  val prefixLength: Int,
)
