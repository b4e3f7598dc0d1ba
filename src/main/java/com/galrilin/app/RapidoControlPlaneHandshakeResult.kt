/*
 * Values settled by the control-plane handshake: the server nonce, whether policy is required, the
 * selected codec and numbered profiles, optional Noise NK server key data, and an optional
 * authorization grant.
 */
package com.galrilin.app

data class RapidoControlPlaneHandshakeResult(
    val serverNonce: Long,
    val policyRequired: Boolean,
    val selectedCodec: String,
    val selectedTransformProfile: Int,
    val selectedHandshakeProfile: Int,
    val selectedTrafficKeySchedule: Int,
    val noiseNkServerStaticKeyId: String?,
    val noiseNkServerStaticPublicKey: String?,
    val noiseNkTranscriptHash: String?,
    val selectedKeyPhase: Int,
    val authorizationGrant: AuthorizationResult? = null,
)
