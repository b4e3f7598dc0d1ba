/*
 * What became of one packet handed to a transport or to the device.
 */
package com.galrilin.app

enum class Disposition {
  DELIVERED,
  DROPPED,
  FAILED,
}
