/*
 * Immutable description of one tunnel session, handed around as a single value. It carries the
 * packet transport choice, whose UDP and WSS settings are nullable so that only the chosen kind
 * needs to be filled in. It also holds the data-plane identity, nonces, key phase and profile
 * numbers, plus the interface address, routes, DNS servers, MTU and excluded app packages.
 */
package com.galrilin.app

/**
 * Two fields have defaults, so callers may omit them: the authorization deadline is 0 and dtls is
 * null. Data class equality and copy() cover every field, including list contents.
 */
data class TunnelConfig(
  val sessionId: String,
  val sessionName: String,
  val packetTransportKind: String,
  val dataPlaneProtocol: String,
  val packetTransportUdpHost: String?,
  val packetTransportUdpPort: Int?,
  val packetTransportUdpReceiveBufferBytes: Int?,
  val packetTransportUdpSocketTimeoutMs: Int?,
  val packetTransportWssUrl: String?,
  val packetTransportWssSubprotocol: String?,
  val packetTransportWssConnectTimeoutMs: Int?,
  val packetTransportWssMaxMessageBytes: Int?,
  val dataPlaneUserId: String,
  val dataPlaneDeviceId: String,
  val dataPlaneDeviceCredentialId: String,
  val dataPlaneClientNonce: Long,
  val dataPlaneServerNonce: Long,
  val dataPlaneKeyPhase: Int,
  val dataPlaneSelectedTransformProfile: Int,
  val dataPlaneSelectedHandshakeProfile: Int,
  val dataPlaneTrafficKeySchedule: Int,
  val dataPlaneForwardSecretSharedSecret: String,
  val dataPlaneForwardSecretTranscriptHash: String,
  val address: String,
  val prefixLength: Int,
  val routes: List<TunnelRoute>,
  val excludedIpv4Routes: List<TunnelRoute>,
  val dnsServers: List<String>,
  val mtu: Int?,
  val excludedAppPackageIds: List<String>,
  val authorizationDeadlineElapsedNanos: Long = 0L,
  val dtls: DtlsConfig? = null,
) {
  /**
   * Replaces the generated name with the GalriLinTunnelConfig label and lists every property in
   * declaration order. Null transport fields and mtu print as "null", and lists print as "[a, b]".
   * The nonces and the forward-secret shared secret, which feed the data-plane keys, print as
   * "<redacted>".
   */
  override fun toString(): String {
    return "GalriLinTunnelConfig(sessionId=$sessionId, sessionName=$sessionName, " +
        "packetTransportKind=$packetTransportKind, dataPlaneProtocol=$dataPlaneProtocol, " +
        "packetTransportUdpHost=$packetTransportUdpHost, packetTransportUdpPort=$packetTransportUdpPort, " +
        "packetTransportUdpReceiveBufferBytes=$packetTransportUdpReceiveBufferBytes, " +
        "packetTransportUdpSocketTimeoutMs=$packetTransportUdpSocketTimeoutMs, " +
        "packetTransportWssUrl=$packetTransportWssUrl, packetTransportWssSubprotocol=$packetTransportWssSubprotocol, " +
        "packetTransportWssConnectTimeoutMs=$packetTransportWssConnectTimeoutMs, " +
        "packetTransportWssMaxMessageBytes=$packetTransportWssMaxMessageBytes, " +
        "dataPlaneUserId=$dataPlaneUserId, dataPlaneDeviceId=$dataPlaneDeviceId, " +
        "dataPlaneDeviceCredentialId=$dataPlaneDeviceCredentialId, " +
        "dataPlaneClientNonce=<redacted>, dataPlaneServerNonce=<redacted>, " +
        "dataPlaneKeyPhase=$dataPlaneKeyPhase, " +
        "dataPlaneSelectedTransformProfile=$dataPlaneSelectedTransformProfile, " +
        "dataPlaneSelectedHandshakeProfile=$dataPlaneSelectedHandshakeProfile, " +
        "dataPlaneTrafficKeySchedule=$dataPlaneTrafficKeySchedule, " +
        "dataPlaneForwardSecretSharedSecret=<redacted>, " +
        "dataPlaneForwardSecretTranscriptHash=$dataPlaneForwardSecretTranscriptHash, " +
        "address=$address, prefixLength=$prefixLength, routes=$routes, " +
        "excludedIpv4Routes=$excludedIpv4Routes, dnsServers=$dnsServers, mtu=$mtu, " +
        "excludedAppPackageIds=$excludedAppPackageIds, " +
        "authorizationDeadlineElapsedNanos=$authorizationDeadlineElapsedNanos, " +
        "dtls=$dtls)"
  }
}
