/*
 * Exposes a React Native native module that drives an Android VPN tunnel: it negotiates a session
 * with a control-plane server, optionally completes a forward-secret X25519 handshake, and then
 * starts or stops the platform VPN service once the user has given VPN consent. The expected call
 * order is prepareForwardSecretHandshake (when forward secrecy is wanted), then sessionInit, then
 * connectTunnel with the same session_id. sessionInit records activeSessionId and
 * activeDataPlaneSession, and parseTunnelConfig copies that session into the TunnelConfig handed
 * to GalriLinService. Tunnel-start results arrive later through tunnelStartSink and are matched
 * against pendingTunnelStart, while tunnel interruptions and default-network changes are pushed to
 * JavaScript as device events. The module also signs proofs with Android Keystore P-256 keys,
 * stores small strings encrypted under a Keystore AES-GCM key, and reports data-plane counters and
 * device risk signals.
 */
package com.galrilin.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The constructor's init block installs this instance's sinks into static fields of
 * GalriLinService, so the most recently constructed module is the one that receives service
 * events until invalidate detaches it.
 */
class GalriLinBridgeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Parameters negotiated for the current session, replaced as a whole by sessionInit or
   * connectAndroidDtls. Before each replacement the old instance's shared secret is overwritten
   * with fill(0), so its key bytes do not stay in memory. The default instance has empty strings,
   * zero numbers and an empty secret, which parseTunnelConfig turns into an empty base64url
   * secret.
   */
  private var activeDataPlaneSession = RapidoDataPlaneSession()
  /**
   * Prepared X25519 agreements keyed by the base64url client ephemeral public key. LinkedHashMap
   * keeps insertion order, so pruning with keys.first() always evicts the oldest entry. All access
   * goes through synchronized on this map, and every removal path except
   * consumeForwardSecretHandshake zeroes the secret, because there ownership passes to the caller.
   */
  private val pendingForwardSecretHandshakes = LinkedHashMap<String, PendingForwardSecretHandshake>()
  /**
   * Used to post tunnel-start completions, the start timeout, disconnects and the smoke
   * interruption onto the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * Guards networkPathEpoch and lastNetworkPathFingerprint, which network callbacks update and
   * getMobileNetworkPathStatus reads.
   */
  private val networkPathLock = Any()
  /**
   * Counts fingerprint changes since construction and starts at 0. It is reported as "epoch" so
   * JavaScript can tell whether two path reports describe the same network state.
   */
  private var networkPathEpoch = 0L
  /**
   * Property initializers run in declaration order, so this relies on connectivityManager being
   * declared above it. Taking the starting fingerprint here means the first callback for the
   * unchanged default network does not bump the epoch or emit an event.
   */
  private var lastNetworkPathFingerprint = currentNetworkPathSnapshot().fingerprint
  /**
   * Set by sessionInit on success and by connectAndroidDtls after consent, and cleared by
   * disconnectTunnel. connectTunnel rejects any session_id that differs from it.
   */
  private var activeSessionId: String? = null
  /**
   * At most one VPN consent dialog is tracked at a time. requestVpnPermission rejects new requests
   * while this is set, and onActivityResult clears it.
   */
  private var pendingVpnPermission: PendingVpnPermission? = null
  /**
   * At most one tunnel start is in flight. It is cleared by completeTunnelStart, by the start
   * timeout, by a connect exception, or by invalidate. The timeout compares it by identity, so a
   * newer start is never cancelled by an older timer.
   */
  private var pendingTunnelStart: PendingTunnelStart? = null
  /**
   * One-shot guard so the smoke-interruption hook is scheduled at most once per module instance.
   */
  private var smokeInterruptionScheduled = false
  /**
   * Receives interruption reports from GalriLinService and re-emits them to JavaScript. A blank
   * reason is replaced with a fixed default, so the event never carries an empty reason.
   */
  private val tunnelInterruptionSink = object : FailureCallback {
    override fun notify(sessionId: String, reason: String, retryable: Boolean) {
      emitSessionInterrupted(sessionId, reason.ifBlank { "platform_tunnel_interrupted" }, retryable)
    }
  }
  /**
   * Receives tunnel-start outcomes. Both callbacks hop to the main looper before touching
   * pendingTunnelStart. reportError completes the start as failed with the given reason, and
   * reportConnected completes it as connected.
   */
  private val tunnelStartSink = object : ErrorReporter {
    override fun reportError(sessionId: String, reason: String) {
      mainHandler.post { completeTunnelStart(sessionId, reason) }
    }

    override fun reportConnected(sessionId: String) {
      mainHandler.post { completeTunnelStart(sessionId, null) }
    }
  }
  /**
   * Finishes a pending VPN consent request when the system consent activity returns.
   */
  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      // Results for any other request code belong to other callers and are left alone.
      if (requestCode != VPN_PERMISSION_REQUEST_CODE) {
        return
      }
      // A result with no request outstanding, for example after invalidate cleared it, is dropped.
      val pending = pendingVpnPermission ?: return
      // Cleared before completing, so the callback runs with no request marked in flight and a
      // repeated result for the same code is ignored.
      pendingVpnPermission = null
      pending.complete(resultCode == Activity.RESULT_OK)
    }
  }
  /**
   * All three default-network events funnel into publishNetworkPathIfChanged. That method compares
   * fingerprints, so capability callbacks that change nothing visible do not emit an event.
   */
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      publishNetworkPathIfChanged()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
      publishNetworkPathIfChanged()
    }

    override fun onLost(network: Network) {
      publishNetworkPathIfChanged()
    }
  }

  /**
   * Registration order is listeners first and then callbacks; invalidate undoes the activity
   * listener and network callback, and detaches sessionListener and interruptionListener only
   * while each is still this instance's sink.
   */
  init {
    GalriLinService.interruptionListener = tunnelInterruptionSink
    GalriLinService.sessionListener = tunnelStartSink
    reactContext.addActivityEventListener(activityEventListener)
    // Tracks the system default network rather than every network. The callback is unregistered in
    // invalidate.
    connectivityManager.registerDefaultNetworkCallback(networkCallback)
  }

  /**
   * The name JavaScript uses to look up this module.
   */
  override fun getName(): String = "GalriLinBridge"

  /**
   * No constants are exported to JavaScript.
   */
  override fun getConstants(): Map<String, Any> = emptyMap()

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by React Native's NativeEventEmitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by React Native's NativeEventEmitter contract.
  }

  /**
   * Starts the tunnel for the session created by sessionInit, or takes the DTLS path when
   * packet_transport requests DTLS forwarding.
   */
  @ReactMethod
  fun connectTunnel(input: ReadableMap, promise: Promise) {
    // The DTLS path does its own session_id and configuration checks and builds its own session,
    // so the checks below do not run for it.
    if (readOptionalString(input, "packet_transport") == "dtls_v3_forwarding") {
      connectAndroidDtls(input, promise)
      return
    } else {
      val sessionId = if (input.hasKey("session_id")) input.getString("session_id") else null
      if (sessionId.isNullOrBlank()) {
        promise.reject("ERR_INVALID_SESSION", "session_id is required")
        return
      }
      // A session_id from an older or never-completed sessionInit is rejected, because the
      // TunnelConfig is built from activeDataPlaneSession and must describe the same session.
      if (activeSessionId != sessionId) {
        promise.reject(
          "ERR_INACTIVE_SESSION",
          "connectTunnel requires the active session_id"
        )
        return
      }

      // parseTunnelConfig has already rejected the promise when it returns null, so this only
      // returns.
      val config = parseTunnelConfig(input, promise) ?: return
      // The tunnel is refused only when the identity check passes and the transport check fails.
      // The deadline is compared against elapsedRealtimeNanos, which keeps counting through deep
      // sleep and is not moved by wall-clock changes.
      if (SessionAuthorizer.INSTANCE.isUserIdentityValid(config.dataPlaneUserId, config.dataPlaneDeviceCredentialId) &&
        !SessionAuthorizer.INSTANCE.isDeviceTransportValid(
          config.dataPlaneSelectedHandshakeProfile,
          config.dataPlaneTrafficKeySchedule,
          config.packetTransportKind,
          config.authorizationDeadlineElapsedNanos,
          SystemClock.elapsedRealtimeNanos(),
        )
      ) {
        promise.reject(
          "ERR_PORTAL_AUTHORIZATION_REQUIRED",
          "managed Android tunnel requires an authenticated authorization grant"
        )
        return
      }
      // A non-zero deadline exists only when sessionInit received an authorization grant. In that
      // case only the udp_dev transport is accepted; for example, a deadline with packet_transport
      // "wss" is rejected here.
      if (config.authorizationDeadlineElapsedNanos != 0L && config.packetTransportKind != "udp_dev") {
        promise.reject(
          "ERR_PORTAL_AUTHORIZATION_TRANSPORT",
          "authenticated portal lease requires UDP transport"
        )
        return
      }
      // Denied consent resolves with state "permission_denied" instead of rejecting, so JavaScript
      // sees it as a normal outcome rather than an error.
      requestVpnPermission(promise) { granted ->
        if (!granted) {
          promise.resolve(tunnelLifecycleResult(config.sessionId, "permission_denied"))
          return@requestVpnPermission
        }

        beginTunnelStart(config, promise)
      }
    }
  }

  /**
   * Stops the service and clears session state on the main looper. The given session_id is passed
   * to GalriLinService.disconnect and echoed back in the result.
   */
  @ReactMethod
  fun disconnectTunnel(input: ReadableMap, promise: Promise) {
    val sessionId = if (input.hasKey("session_id")) input.getString("session_id") else null
    if (sessionId.isNullOrBlank()) {
      promise.reject("ERR_INVALID_SESSION", "session_id is required")
      return
    }

    mainHandler.post {
      try {
        GalriLinService.disconnect(reactContext, sessionId)
        activeSessionId = null
        // The shared secret is zeroed before the session object is dropped, so the old key does
        // not stay in memory.
        activeDataPlaneSession.forwardSecretSharedSecret.fill(0)
        activeDataPlaneSession = RapidoDataPlaneSession()
        // Prepared but unused handshakes are also zeroed and cleared, so no secret outlives a
        // disconnect.
        retireAllPendingForwardSecretHandshakes()
        promise.resolve(tunnelLifecycleResult(sessionId, "disconnected"))
      } catch (error: Exception) {
        promise.reject(
          "ERR_TUNNEL_DISCONNECT_FAILED",
          error.message ?: "Android VPN disconnect failed",
          error,
        )
      }
    }
  }

  /**
   * Returns the P-256 public key for the device_id's Keystore key, creating the key on first use.
   * The key is encoded as 65-byte uncompressed X9.63 and then as base64url without padding.
   */
  @ReactMethod
  fun ensureDeviceCredentialKeyPair(input: ReadableMap, promise: Promise) {
    val deviceId = readOptionalString(input, "device_id")
    if (deviceId.isNullOrBlank()) {
      promise.reject("ERR_INVALID_DEVICE_CREDENTIAL", "device_id is required")
      return
    }

    try {
      val entry = ensureDeviceCredentialPrivateKeyEntry(deviceId)
      // The cast holds because ensureDeviceCredentialPrivateKeyEntry only generates EC keys under
      // this alias.
      val publicKey = entry.certificate.publicKey as ECPublicKey
      promise.resolve(
        WritableNativeMap().apply {
          putString("scheme", DEVICE_CREDENTIAL_SCHEME)
          putString("public_key", Base64.encodeToString(publicKeyX963(publicKey), BASE64_FLAGS))
          putString("public_key_format", DEVICE_CREDENTIAL_PUBLIC_KEY_FORMAT)
        },
      )
    } catch (error: Exception) {
      promise.reject(
        "ERR_DEVICE_CREDENTIAL_KEYPAIR",
        error.message ?: "device credential keypair failed",
      )
    }
  }

  /**
   * Builds a DTLS enrollment proof over the given challenge with the device's key alias. The guest
   * flag is true only for the literal device id "android-guest".
   */
  @ReactMethod
  fun createAndroidDtlsEnrollmentProof(input: ReadableMap, promise: Promise) {
    try {
      // checkNotNull throws for a missing or non-string field, and dtlsKeyAlias throws for a
      // malformed id; both end in the catch below.
      val deviceId = checkNotNull(readOptionalString(input, "device_id"))
      val challenge = checkNotNull(readOptionalString(input, "challenge"))
      promise.resolve(
        TransportProviderFactory.createProvider().loadKeyMaterial(
          challenge,
          dtlsKeyAlias(deviceId),
          deviceId == "android-guest",
        ),
      )
    } catch (_: Exception) {
      // Every failure is mapped to one code and message with no detail from the exception.
      promise.reject("ERR_DTLS_ENROLLMENT", "Android DTLS enrollment signing failed")
    }
  }

  /**
   * Returns the guest enrollment proof for the nonce, with the certificate chain as an array of
   * strings in the order DeviceGuestKeys provides.
   */
  @ReactMethod
  fun createGuestEnrollmentProof(nonce: String, promise: Promise) {
    try {
      val proof = DeviceGuestKeys.enroll(reactContext, nonce)
      promise.resolve(
        Arguments.createMap().apply {
          putString("nonce", nonce)
          putString("reference", proof.reference)
          putString("installation_key", proof.installationKey)
          putString("installation_signature", proof.installationSignature)
          putString("witness_signature", proof.witnessSignature)
          val chain = Arguments.createArray()
          proof.certificateChain.forEach(chain::pushString)
          putArray("certificate_chain", chain)
        },
      )
    } catch (_: Exception) {
      // Failure details are discarded, and JavaScript only learns that the guest identity is
      // unavailable.
      promise.reject("ERR_GUEST_ATTESTATION_UNAVAILABLE", "Guest identity is unavailable")
    }
  }

  /**
   * Validates a session negotiation request, optionally signs a device-credential proof, contacts
   * the control plane when a usable host and port are given, and on success replaces the active
   * session and resolves with the negotiated values.
   */
  @ReactMethod
  fun sessionInit(input: ReadableMap, promise: Promise) {
    val sessionId = if (input.hasKey("session_id")) input.getString("session_id") else null
    if (sessionId.isNullOrBlank()) {
      promise.reject("ERR_INVALID_SESSION", "session_id is required")
      return
    }

    // A missing key or a JavaScript null both fall back to "BinV1", which is the only codec
    // accepted below.
    val preferredCodec = if (input.hasKey("preferred_codec")) {
      input.getString("preferred_codec")
    } else {
      null
    } ?: "BinV1"

    if (preferredCodec != "BinV1") {
      promise.reject("ERR_UNSUPPORTED_CODEC", "preferred_codec must be BinV1")
      return
    }

    // Only transform profiles 0 and 1 are accepted. Profile 1 is selected as soon as any entry is
    // 1, whatever its position; for example, [0, 1, 0] is kept as [0, 1, 0] and selects 1. Numbers
    // are truncated by toInt, so 1.9 counts as 1.
    val transformProfiles = mutableListOf<Int>()
    var selectedTransformProfile = 0
    if (input.hasKey("transform_profiles") && !input.isNull("transform_profiles")) {
      val profileArray = input.getArray("transform_profiles")
      if (profileArray == null) {
        promise.reject("ERR_INVALID_TRANSFORM_PROFILE", "transform_profiles must be an array")
        return
      }
      for (index in 0 until profileArray.size()) {
        if (profileArray.getType(index) != ReadableType.Number) {
          promise.reject(
            "ERR_INVALID_TRANSFORM_PROFILE",
            "transform_profiles entries must be numbers",
          )
          return
        }
        val profile = profileArray.getDouble(index).toInt()
        if (profile != 0 && profile != 1) {
          promise.reject(
            "ERR_UNSUPPORTED_TRANSFORM_PROFILE",
            "only transform profiles 0 and 1 are supported",
          )
          return
        }
        transformProfiles.add(profile)
        if (profile == 1) {
          selectedTransformProfile = 1
        }
      }
    }
    // An absent, null or empty array becomes [0], so the signed transcript always lists at least
    // one transform profile.
    if (transformProfiles.isEmpty()) {
      transformProfiles.add(0)
    }

    // readWireIdArray returns an empty list for an absent field and returns null only after it has
    // rejected the promise.
    val handshakeProfiles = readWireIdArray(
      input,
      "handshake_profiles",
      "HANDSHAKE_PROFILE",
      promise,
    ) ?: return
    val trafficKeySchedules = readWireIdArray(
      input,
      "traffic_key_schedules",
      "TRAFFIC_KEY_SCHEDULE",
      promise,
    ) ?: return
    // Blank strings are treated the same as absent values for the three forward-secret fields.
    val noiseClientEphemeralPublicKey = readOptionalString(
      input,
      "noise_nk_client_ephemeral_public_key",
    )?.takeIf { it.isNotBlank() }
    val forwardSecretServerStaticKeyId = readOptionalString(
      input,
      "forward_secret_server_static_key_id",
    )?.takeIf { it.isNotBlank() }
    val forwardSecretServerStaticPublicKey = readOptionalString(
      input,
      "forward_secret_server_static_public_key",
    )?.takeIf { it.isNotBlank() }
    val controlHost = readOptionalString(input, "control_host")
    val controlPort = readOptionalInt(input, "control_port")
    // When control_timeout_ms is missing or not a number, 5000 ms is passed to the control-plane
    // client.
    val controlTimeoutMs = readOptionalInt(input, "control_timeout_ms") ?: DEFAULT_CONTROL_TIMEOUT_MS
    // JavaScript numbers arrive as doubles, so a nonce above 2^53 loses precision before toLong. A
    // missing nonce becomes 0.
    val clientNonce = readLong(input, "client_nonce") ?: 0L
    // The run block rejects and then returns from sessionInit itself, not just from the lambda.
    val userId = readOptionalString(input, "user_id")
      ?.takeIf { it.isNotBlank() }
      ?: run {
        promise.reject("ERR_INVALID_IDENTITY", "user_id is required")
        return
      }
    val deviceId = readOptionalString(input, "device_id")
      ?.takeIf { it.isNotBlank() }
      ?: run {
        promise.reject("ERR_INVALID_IDENTITY", "device_id is required")
        return
      }
    // Optional. When it is absent, no device-credential proof is signed and the control plane
    // receives a null proof.
    val deviceCredentialId = readOptionalString(input, "device_credential_id")
      ?.takeIf { it.isNotBlank() }
    // Rejection happens only when the identity check passes and the configuration check fails.
    if (
      SessionAuthorizer.INSTANCE.isUserIdentityValid(userId, deviceCredentialId) &&
      !SessionAuthorizer.INSTANCE.isConfigValid(
        deviceCredentialId,
        handshakeProfiles,
        trafficKeySchedules,
        noiseClientEphemeralPublicKey,
        forwardSecretServerStaticKeyId,
        forwardSecretServerStaticPublicKey,
      )
    ) {
      promise.reject(
        "ERR_PORTAL_AUTHORIZATION_REQUIRED",
        "managed Android session requires pinned forward-secret authorization",
      )
      return
    }
    // The proof is signed only when a credential id is present. A signing failure retires the
    // pending handshake for the supplied ephemeral key, which zeroes its secret.
    val deviceCredentialProof = deviceCredentialId?.let { credentialId ->
      try {
        signDeviceCredentialProof(
          sessionId,
          clientNonce,
          userId,
          deviceId,
          credentialId,
          preferredCodec,
          transformProfiles,
          handshakeProfiles,
          trafficKeySchedules,
          noiseClientEphemeralPublicKey,
        )
      } catch (error: Exception) {
        retireForwardSecretHandshake(noiseClientEphemeralPublicKey)
        promise.reject(
          "ERR_DEVICE_CREDENTIAL_PROOF",
          error.message ?: "device credential proof failed",
        )
        return
      }
    }
    // Any one of the three signals is enough; for example, handshake_profiles [2] without an
    // ephemeral key still counts as a forward-secret request.
    val wantsForwardSecretHandshake = noiseClientEphemeralPublicKey != null ||
      handshakeProfiles.contains(HANDSHAKE_PROFILE_FORWARD_SECRET_V1) ||
      trafficKeySchedules.contains(TRAFFIC_KEY_SCHEDULE_FORWARD_SECRET_V1)
    // A forward-secret request needs a non-blank host and a port in 1..65535, because the secret
    // is only activated inside the control-plane callback.
    if (
      wantsForwardSecretHandshake &&
      (controlHost.isNullOrBlank() || controlPort == null || controlPort !in 1..65535)
    ) {
      retireForwardSecretHandshake(noiseClientEphemeralPublicKey)
      promise.reject(
        "ERR_FORWARD_SECRET_HANDSHAKE",
        "forward-secret authorization requires a real server",
      )
      return
    }

    // These defaults stand when no control plane is contacted: server nonce 1, the bootstrap
    // handshake profile and key schedule, key phase 0, and the transform profile chosen locally
    // above.
    var selectedCodec = preferredCodec
    var policyRequired = true
    var serverNonce = 1L
    var selectedHandshakeProfile = HANDSHAKE_PROFILE_V0_BOOTSTRAP
    var selectedTrafficKeySchedule = TRAFFIC_KEY_SCHEDULE_V0_BOOTSTRAP
    var selectedKeyPhase = 0
    var noiseServerStaticKeyId: String? = null
    var noiseServerStaticPublicKey: String? = null
    var forwardSecretTranscriptHash: String? = null
    var pendingForwardSecretSharedSecret: ByteArray? = null
    var authorizationGrant: AuthorizationResult? = null

    // This uses the same host and port test as the forward-secret check, so a forward-secret
    // request always reaches this block.
    if (!controlHost.isNullOrBlank() && controlPort != null && controlPort in 1..65535) {
      try {
        val controlPlaneResult = RapidoControlPlaneClient.INSTANCE.requestSession(
          controlHost,
          controlPort,
          controlTimeoutMs,
          sessionId,
          clientNonce,
          userId,
          deviceId,
          deviceCredentialId,
          deviceCredentialProof,
          preferredCodec,
          transformProfiles,
          handshakeProfiles,
          trafficKeySchedules,
          noiseClientEphemeralPublicKey,
          // The server-ready callback is only used for forward-secret sessions.
          if (wantsForwardSecretHandshake) {
            { socket, result ->
              if (
                result.selectedHandshakeProfile != HANDSHAKE_PROFILE_FORWARD_SECRET_V1 ||
                result.selectedTrafficKeySchedule != TRAFFIC_KEY_SCHEDULE_FORWARD_SECRET_V1
              ) {
                // The downgrade check runs before activateForwardSecretHandshake, so a downgraded
                // reply never consumes the prepared handshake.
                throw IllegalStateException("forward-secret handshake downgrade rejected")
              }
              // Consumes the prepared handshake, which can be used only once. It returns the
              // shared secret only when the server's static identity and transcript hash match;
              // otherwise it zeroes the secret and returns null, and the throw aborts the
              // control-plane call.
              val sharedSecret = activateForwardSecretHandshake(
                sessionId = sessionId,
                clientNonce = clientNonce,
                serverNonce = result.serverNonce,
                userId = userId,
                deviceId = deviceId,
                deviceCredentialId = deviceCredentialId,
                preferredCodec = preferredCodec,
                selectedTransformProfile = result.selectedTransformProfile,
                handshakeProfiles = handshakeProfiles,
                trafficKeySchedules = trafficKeySchedules,
                selectedHandshakeProfile = result.selectedHandshakeProfile,
                selectedTrafficKeySchedule = result.selectedTrafficKeySchedule,
                noiseClientEphemeralPublicKey = noiseClientEphemeralPublicKey,
                expectedStaticKeyId = forwardSecretServerStaticKeyId,
                expectedStaticPublicKey = forwardSecretServerStaticPublicKey,
                actualStaticKeyId = result.noiseNkServerStaticKeyId,
                actualStaticPublicKey = result.noiseNkServerStaticPublicKey,
                transcriptHash = result.noiseNkTranscriptHash,
              ) ?: throw IllegalStateException("forward-secret server identity or transcript mismatch")
              // Two directional keys are derived from the same inputs, differing only in the final
              // direction label, and are used to await the authorization grant on the same socket.
              try {
                val clientKey = SessionAuthorizer.INSTANCE.deriveDataPlaneKey(
                  sharedSecret, sessionId, userId, deviceId, deviceCredentialId.orEmpty(), clientNonce,
                  result.serverNonce, result.selectedKeyPhase, result.selectedTransformProfile,
                  result.selectedHandshakeProfile, result.selectedTrafficKeySchedule,
                  result.noiseNkTranscriptHash.orEmpty(), "client-to-server",
                )
                val serverKey = SessionAuthorizer.INSTANCE.deriveDataPlaneKey(
                  sharedSecret, sessionId, userId, deviceId, deviceCredentialId.orEmpty(), clientNonce,
                  result.serverNonce, result.selectedKeyPhase, result.selectedTransformProfile,
                  result.selectedHandshakeProfile, result.selectedTrafficKeySchedule,
                  result.noiseNkTranscriptHash.orEmpty(), "server-to-client",
                )
                val grant = RapidoControlPlaneClient.INSTANCE.awaitAuthorizationGrant(
                  socket, sessionId, clientNonce, result.serverNonce, result.selectedKeyPhase, clientKey, serverKey,
                )
                // The secret is kept only after the grant has arrived. The lambda captures this
                // local var, which is later stored in the new session.
                pendingForwardSecretSharedSecret = sharedSecret
                grant
              } catch (error: Exception) {
                // On any failure the secret is zeroed before rethrowing, so the outer catch
                // rejects without leaving key bytes behind.
                sharedSecret.fill(0)
                throw error
              }
            }
          } else {
            null
          },
        )
        // The server's choices replace the local defaults only after the whole call, including the
        // callback, has succeeded.
        serverNonce = controlPlaneResult.serverNonce
        policyRequired = controlPlaneResult.policyRequired
        selectedCodec = controlPlaneResult.selectedCodec
        selectedTransformProfile = controlPlaneResult.selectedTransformProfile
        selectedHandshakeProfile = controlPlaneResult.selectedHandshakeProfile
        selectedTrafficKeySchedule = controlPlaneResult.selectedTrafficKeySchedule
        selectedKeyPhase = controlPlaneResult.selectedKeyPhase
        noiseServerStaticKeyId = controlPlaneResult.noiseNkServerStaticKeyId
        noiseServerStaticPublicKey = controlPlaneResult.noiseNkServerStaticPublicKey
        forwardSecretTranscriptHash = controlPlaneResult.noiseNkTranscriptHash
        authorizationGrant = controlPlaneResult.authorizationGrant
      } catch (error: Exception) {
        retireForwardSecretHandshake(noiseClientEphemeralPublicKey)
        promise.reject(
          "ERR_CONTROL_HANDSHAKE",
          error.message ?: "server control-plane handshake failed",
        )
        return
      }
    }

    // This repeats the downgrade check on the values copied from the control-plane result, after
    // the call has returned.
    if (
      wantsForwardSecretHandshake &&
      (
        selectedHandshakeProfile != HANDSHAKE_PROFILE_FORWARD_SECRET_V1 ||
          selectedTrafficKeySchedule != TRAFFIC_KEY_SCHEDULE_FORWARD_SECRET_V1
        )
    ) {
      retireForwardSecretHandshake(noiseClientEphemeralPublicKey)
      promise.reject(
        "ERR_FORWARD_SECRET_DOWNGRADE",
        "forward-secret handshake downgrade rejected",
      )
      return
    }
    // A forward-secret session is committed only with both a shared secret and a grant.
    if (wantsForwardSecretHandshake && (pendingForwardSecretSharedSecret == null || authorizationGrant == null)) {
      promise.reject("ERR_FORWARD_SECRET_HANDSHAKE", "forward-secret authorization grant missing")
      return
    }

    // Commit point. From here on connectTunnel accepts this session_id and builds its TunnelConfig
    // from the new session.
    activeSessionId = sessionId
    activeDataPlaneSession.forwardSecretSharedSecret.fill(0)
    // When no grant was received, authorizationDeadlineElapsedNanos is 0, and beginTunnelStart and
    // connectTunnel read 0 as "no deadline".
    activeDataPlaneSession = RapidoDataPlaneSession(
      sessionId = sessionId,
      userId = userId,
      deviceId = deviceId,
      deviceCredentialId = deviceCredentialId.orEmpty(),
      clientNonce = clientNonce,
      serverNonce = serverNonce,
      keyPhase = selectedKeyPhase,
      selectedTransformProfile = selectedTransformProfile,
      selectedHandshakeProfile = selectedHandshakeProfile,
      trafficKeySchedule = selectedTrafficKeySchedule,
      forwardSecretSharedSecret = pendingForwardSecretSharedSecret ?: ByteArray(0),
      forwardSecretTranscriptHash = forwardSecretTranscriptHash.orEmpty(),
      authorizationDeadlineElapsedNanos = authorizationGrant?.deadlineElapsedNanos ?: 0L,
    )
    // server_nonce is sent as a double, so values above 2^53 lose precision on the way to
    // JavaScript.
    promise.resolve(
      WritableNativeMap().apply {
        putString("session_id", sessionId)
        putDouble("server_nonce", serverNonce.toDouble())
        putBoolean("policy_required", policyRequired)
        putString("selected_codec", selectedCodec)
        putInt("selected_transform_profile", selectedTransformProfile)
        putInt("selected_handshake_profile", selectedHandshakeProfile)
        putInt("selected_traffic_key_schedule", selectedTrafficKeySchedule)
        noiseServerStaticKeyId?.let { putString("noise_nk_server_static_key_id", it) }
        noiseServerStaticPublicKey?.let { putString("noise_nk_server_static_public_key", it) }
        forwardSecretTranscriptHash?.let { putString("noise_nk_transcript_hash", it) }
      },
    )
    // Runs after resolve so that the smoke hook sees the new activeSessionId.
    scheduleSmokeInterruptionIfRequested()
  }

  /**
   * Resolves true or false for VPN consent without starting a tunnel. Consent that was already
   * granted resolves true immediately.
   */
  @ReactMethod
  fun prepareGuestVpnPermission(promise: Promise) {
    requestVpnPermission(promise) { granted -> promise.resolve(granted) }
  }

  /**
   * Returns a snapshot of the service counters together with this module's key schedule and key
   * phase.
   */
  @ReactMethod
  fun getTunnelDataPlaneStatus(promise: Promise) {
    promise.resolve(tunnelDataPlaneStatusResult(GalriLinService.currentStatus()))
  }

  /**
   * Returns the current default-network state with the current epoch, without changing the epoch.
   */
  @ReactMethod
  fun getMobileNetworkPathStatus(promise: Promise) {
    promise.resolve(networkPathResult(currentNetworkPathSnapshot()))
  }

  /**
   * Always resolves true.
   */
  @ReactMethod
  fun hasAndroidDtls(promise: Promise) = promise.resolve(true)

  /**
   * Creates a fresh X25519 ephemeral key, agrees it against the trusted server static key, stores
   * the shared secret under the client public key, and returns that public key for sessionInit to
   * send.
   */
  @ReactMethod
  fun prepareForwardSecretHandshake(input: ReadableMap, promise: Promise) {
    // The TTL is clamped to 1..60000 ms; for example, 120000 becomes 60000, 0 becomes 1, and a
    // missing value gives 60000.
    val ttlMs = (readOptionalInt(input, "pending_handshake_ttl_ms") ?: DEFAULT_PENDING_HANDSHAKE_TTL_MS.toInt())
      .coerceIn(1, DEFAULT_PENDING_HANDSHAKE_TTL_MS.toInt()).toLong()
    // The number of pending entries is clamped to 1..4, and a missing value gives 4.
    val maxPending = (readOptionalInt(input, "max_pending_handshakes") ?: DEFAULT_MAX_PENDING_HANDSHAKES)
      .coerceIn(1, DEFAULT_MAX_PENDING_HANDSHAKES)
    val now = SystemClock.elapsedRealtime()
    // Both parts of the trusted server identity are required; blank strings count as missing.
    val staticKeyId = readOptionalString(input, "trusted_server_static_key_id")?.takeIf(String::isNotBlank)
    val encodedStaticPublicKey = readOptionalString(input, "trusted_server_static_public_key")?.takeIf(String::isNotBlank)
    if (staticKeyId == null || encodedStaticPublicKey == null) {
      promise.reject("ERR_FORWARD_SECRET_TRUST", "trusted forward-secret server static identity is required")
      return
    }
    // The key must decode from unpadded base64url to exactly 32 bytes, or the promise is rejected.
    val serverStaticPublicKey = try {
      decodeBase64Url32(encodedStaticPublicKey)
    } catch (_: Exception) {
      promise.reject("ERR_FORWARD_SECRET_TRUST", "trusted forward-secret server static public key is invalid")
      return
    }
    try {
      // A new private key is generated for every call and is never stored. Only the derived secret
      // is kept.
      val privateKey = X25519PrivateKeyParameters(SecureRandom())
      val clientPublicKey = ByteArray(X25519PublicKeyParameters.KEY_SIZE)
      privateKey.generatePublicKey().encode(clientPublicKey, 0)
      val agreement = X25519Agreement()
      val sharedSecret = ByteArray(agreement.agreementSize).also {
        agreement.init(privateKey)
        agreement.calculateAgreement(X25519PublicKeyParameters(serverStaticPublicKey, 0), it, 0)
      }
      // An all-zero agreement result is rejected.
      if (sharedSecret.none { it != 0.toByte() }) {
        // The all-zero buffer is wiped for consistency before rejecting.
        sharedSecret.fill(0)
        promise.reject("ERR_FORWARD_SECRET_SHARED_SECRET", "forward-secret shared secret is invalid")
        return
      }
      // The encoded public key is both the map key and the value that must come back in
      // sessionInit's noise_nk_client_ephemeral_public_key.
      val encoded = base64Url(clientPublicKey)
      // Saturates instead of overflowing; when now plus the TTL would pass Long.MAX_VALUE, expiry
      // becomes Long.MAX_VALUE.
      val expiresAt = if (Long.MAX_VALUE - now >= ttlMs) now + ttlMs else Long.MAX_VALUE
      // Storing replaces any entry for the same public key and may evict the oldest entries to
      // stay within maxPending.
      storePendingForwardSecretHandshake(
        encoded,
        PendingForwardSecretHandshake(staticKeyId, encodedStaticPublicKey, sharedSecret, expiresAt),
        now,
        maxPending,
      )
      promise.resolve(WritableNativeMap().apply { putString("noise_nk_client_ephemeral_public_key", encoded) })
    } catch (error: Exception) {
      promise.reject("ERR_FORWARD_SECRET_PREPARE", error.message ?: "forward-secret handshake preparation failed")
    }
  }

  /**
   * Returns the decrypted value for a key, or a null value when nothing is stored under it.
   */
  @ReactMethod
  fun readSecureClientStorageItem(input: ReadableMap, promise: Promise) {
    val key = readOptionalString(input, "key")
    if (!isSafeStorageKey(key)) {
      promise.reject("ERR_INVALID_SECURE_STORAGE_KEY", "secure storage key is invalid")
      return
    }

    try {
      // Decryption errors, such as a failed authentication tag or a malformed payload, reject with
      // ERR_SECURE_STORAGE_READ.
      val value = secureStoragePrefs().getString(key, null)
        ?.let { decryptSecureStorageValue(it) }
      promise.resolve(WritableNativeMap().apply { putString("value", value) })
    } catch (error: Exception) {
      promise.reject("ERR_SECURE_STORAGE_READ", error.message ?: "secure storage read failed")
    }
  }

  /**
   * Encrypts the value and stores it under the key. apply() writes to disk in the background, so
   * resolving does not mean the write is already persisted.
   */
  @ReactMethod
  fun writeSecureClientStorageItem(input: ReadableMap, promise: Promise) {
    val key = readOptionalString(input, "key")
    if (!isSafeStorageKey(key)) {
      promise.reject("ERR_INVALID_SECURE_STORAGE_KEY", "secure storage key is invalid")
      return
    }
    // An empty string is accepted; only a missing or non-string value is rejected.
    val value = readOptionalString(input, "value")
    if (value == null) {
      promise.reject("ERR_INVALID_SECURE_STORAGE_VALUE", "secure storage value is required")
      return
    }

    try {
      secureStoragePrefs()
        .edit()
        .putString(key, encryptSecureStorageValue(value))
        .apply()
      promise.resolve(WritableNativeMap().apply { putBoolean("ok", true) })
    } catch (error: Exception) {
      promise.reject("ERR_SECURE_STORAGE_WRITE", error.message ?: "secure storage write failed")
    }
  }

  /**
   * Removes a key's entry. Removing a key that is not stored still resolves ok.
   */
  @ReactMethod
  fun removeSecureClientStorageItem(input: ReadableMap, promise: Promise) {
    val key = readOptionalString(input, "key")
    if (!isSafeStorageKey(key)) {
      promise.reject("ERR_INVALID_SECURE_STORAGE_KEY", "secure storage key is invalid")
      return
    }

    secureStoragePrefs().edit().remove(key).apply()
    promise.resolve(WritableNativeMap().apply { putBoolean("ok", true) })
  }

  /**
   * Lists apps that have a launcher activity, excluding this app, as package_id and label pairs
   * sorted case-insensitively by label and then by package id.
   */
  @ReactMethod
  fun listInstalledApps(promise: Promise) {
    try {
      val packageManager = reactContext.packageManager
      val launchIntent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
      val activities = packageManager.queryIntentActivities(launchIntent, 0)
      // Entries without activity or application info are skipped.
      val applicationInfos = activities
        .mapNotNull { resolveInfo -> resolveInfo.activityInfo?.applicationInfo }

      // distinctBy keeps the first entry per package, so an app with several launcher activities
      // appears once.
      val apps = applicationInfos
        .mapNotNull { applicationInfo -> installedAppEntry(applicationInfo) }
        .distinctBy { entry -> entry.first }
        .sortedWith(compareBy<Pair<String, String>> { it.second.lowercase() }.thenBy { it.first })

      promise.resolve(WritableNativeMap().apply {
        val appArray = WritableNativeArray()
        apps.forEach { entry ->
          appArray.pushMap(
            WritableNativeMap().apply {
              putString("package_id", entry.first)
              putString("label", entry.second)
            },
          )
        }
        putArray("apps", appArray)
      })
    } catch (error: Exception) {
      promise.reject("ERR_LIST_INSTALLED_APPS", error.message ?: "installed app list failed")
    }
  }

  /**
   * Exposes the interruption sink to other native code.
   */
  fun getTunnelInterruptionSink(): FailureCallback = tunnelInterruptionSink

  /**
   * Does nothing when there is no active session; otherwise the report is emitted for the active
   * session id.
   */
  fun reportTunnelInterrupted(reason: String, retryable: Boolean) {
    tunnelInterruptionSink.notify(
      activeSessionId ?: return,
      reason,
      retryable,
    )
  }

  /**
   * Rejects any promises still waiting for consent or tunnel start, detaches the service listeners,
   * zeroes secrets, and unregisters the activity listener and network callback before the base
   * invalidate.
   */
  override fun invalidate() {
    pendingVpnPermission?.promise?.reject(
      "ERR_VPN_PERMISSION_CANCELLED",
      "Android VPN user consent was cancelled because the bridge was invalidated",
    )
    pendingVpnPermission = null
    pendingTunnelStart?.promise?.reject(
      "ERR_TUNNEL_CONNECT_CANCELLED",
      "Android VPN tunnel startup was cancelled because the bridge was invalidated",
    )
    pendingTunnelStart = null
    // Compared by identity, so listeners installed by a newer module instance are not cleared.
    if (GalriLinService.sessionListener === tunnelStartSink) {
      GalriLinService.sessionListener = null
    }
    if (GalriLinService.interruptionListener === tunnelInterruptionSink) {
      GalriLinService.interruptionListener = null
    }
    activeDataPlaneSession.forwardSecretSharedSecret.fill(0)
    retireAllPendingForwardSecretHandshakes()
    reactContext.removeActivityEventListener(activityEventListener)
    connectivityManager.unregisterNetworkCallback(networkCallback)
    super.invalidate()
  }

  /**
   * Skips blank package names and this app's own package. A blank or missing label falls back to
   * the package id.
   */
  private fun installedAppEntry(info: ApplicationInfo): Pair<String, String>? {
    val packageId = info.packageName?.trim().orEmpty()
    if (packageId.isBlank() || packageId == reactContext.packageName) {
      return null
    }
    val label = info.loadLabel(reactContext.packageManager)?.toString()?.trim()
    return packageId to (if (label.isNullOrBlank()) packageId else label)
  }

  /**
   * Starts the VPN service for a prepared config and tracks the single in-flight start until the
   * service reports back or the timeout fires.
   */
  private fun beginTunnelStart(config: TunnelConfig, promise: Promise) {
    val authorizationDeadline = config.authorizationDeadlineElapsedNanos
    // A grant deadline that passes while the consent dialog is open is caught here, before the
    // service is started.
    if (authorizationDeadline != 0L && SystemClock.elapsedRealtimeNanos() >= authorizationDeadline) {
      promise.reject(
        "ERR_PORTAL_AUTHORIZATION_EXPIRED",
        "portal authorization grant expired before VPN start",
      )
      return
    }
    if (pendingTunnelStart != null) {
      promise.reject(
        "ERR_TUNNEL_CONNECT_IN_PROGRESS",
        "Android VPN tunnel startup is already in progress",
      )
      return
    }
    val pending = PendingTunnelStart(config, promise)
    pendingTunnelStart = pending
    // The pending start is recorded before connect, so a result reported during connect can find
    // it. It is cleared again if connect throws.
    try {
      GalriLinService.connect(reactContext, config)
    } catch (_: RuntimeException) {
      pendingTunnelStart = null
      promise.reject(
        "ERR_TUNNEL_CONNECT_FAILED",
        "Android VPN tunnel startup failed: platform_tunnel_start_failed",
      )
      return
    }
    // DTLS starts get no timeout here and end only when the service reports through
    // tunnelStartSink.
    if (config.dtls != null) return
    // Timeout is the WSS connect timeout (default 10000) plus 5000, clamped to 10000..65000 ms;
    // for example, no value gives 15000, 70000 gives 65000, and 1000 gives 6000, which is raised
    // to 10000.
    val timeoutMs = (
      (config.packetTransportWssConnectTimeoutMs?.toLong() ?: 10_000L) +
        TUNNEL_START_TIMEOUT_MARGIN_MS
      ).coerceIn(TUNNEL_START_TIMEOUT_MIN_MS, TUNNEL_START_TIMEOUT_MAX_MS)
    // The timer acts only if this exact start is still pending. It disconnects the service before
    // rejecting so a late start does not keep running.
    mainHandler.postDelayed({
      if (pendingTunnelStart === pending) {
        pendingTunnelStart = null
        GalriLinService.disconnect(reactContext, config.sessionId)
        promise.reject(
          "ERR_TUNNEL_CONNECT_FAILED",
          "Android VPN tunnel startup failed: platform_tunnel_start_timeout",
        )
      }
    }, timeoutMs)
  }

  /**
   * Builds a separate data-plane session and DTLS settings from the dtls_* fields, asks for
   * consent, and only then makes that session active and starts the tunnel.
   */
  private fun connectAndroidDtls(input: ReadableMap, promise: Promise) {
    // Refused while another start is pending or while the service reports that it is running.
    if (pendingTunnelStart != null || GalriLinService.currentStatus().running) {
      promise.reject("ERR_DTLS_CONNECT_UNAVAILABLE", "Android DTLS tunnel is unavailable or already starting")
      return
    }
    val session = try {
      RapidoDataPlaneSession(
        sessionId = readOptionalString(input, "session_id").orEmpty(),
        userId = readOptionalString(input, "dtls_user_id").orEmpty(),
        deviceId = readOptionalString(input, "dtls_device_id").orEmpty(),
        deviceCredentialId = readOptionalString(input, "dtls_credential_id").orEmpty(),
      ).also {
        // Session id, user id and credential id must be non-blank; device id may be empty here,
        // but dtlsKeyAlias below then rejects it.
        require(it.sessionId.isNotBlank() && it.userId.isNotBlank() && it.deviceCredentialId.isNotBlank())
        // The guest device id and a "g-" user id must appear together; for example, device
        // "android-guest" with user "u-1" is rejected.
        require((it.deviceId == "android-guest") == it.userId.startsWith("g-"))
      }
    } catch (_: Exception) {
      promise.reject("ERR_DTLS_CONFIG", "Android DTLS connection configuration is invalid")
      return
    }
    val dtls = try {
      DtlsConfig(
        node = readOptionalString(input, "dtls_node").orEmpty(),
        carrier = readOptionalString(input, "dtls_carrier").orEmpty().also {
          // Only "udp" and "wss" carriers are accepted.
          require(it == "udp" || it == "wss")
        },
        entry = readOptionalString(input, "dtls_entry").orEmpty(),
        ports = readOptionalString(input, "dtls_ports").orEmpty(),
        identity = readOptionalString(input, "dtls_identity").orEmpty().also {
          // Exactly 22 characters from the base64url alphabet.
          require(it.matches(Regex("[A-Za-z0-9_-]{22}")))
        },
        chain = readOptionalString(input, "dtls_certificate").orEmpty().also {
          // The certificate string must be 100 to 4096 characters long.
          require(it.length in 100..4096)
        },
        keyAlias = dtlsKeyAlias(session.deviceId),
      )
    } catch (_: Exception) {
      promise.reject("ERR_DTLS_CONFIG", "Android DTLS connection configuration is invalid")
      return
    }
    // DTLS tunnels use a /32 interface address and a fixed MTU.
    val config = try {
      // Parsed with the new session instead of activeDataPlaneSession, which is not replaced until
      // consent is granted. copy then overrides prefix length and MTU and attaches the DTLS
      // settings.
      parseTunnelConfig(input, promise, session)?.copy(prefixLength = 32, mtu = 1280, dtls = dtls)
    } catch (_: Exception) {
      promise.reject("ERR_DTLS_CONFIG", "Android DTLS connection configuration is invalid")
      return
    } ?: return
    requestVpnPermission(promise) { granted ->
      if (!granted) {
        promise.resolve(tunnelLifecycleResult(config.sessionId, "permission_denied"))
        return@requestVpnPermission
      }
      // The old secret is zeroed and the new session becomes active only after consent, so a
      // denied dialog leaves the previous session untouched.
      activeDataPlaneSession.forwardSecretSharedSecret.fill(0)
      activeDataPlaneSession = session
      activeSessionId = session.sessionId
      beginTunnelStart(config, promise)
    }
  }

  /**
   * Ignores reports when no start is pending or when the session id differs; for example, a report
   * that arrives after the timeout has cleared the start is dropped.
   */
  private fun completeTunnelStart(sessionId: String, reason: String?) {
    val pending = pendingTunnelStart ?: return
    if (pending.config.sessionId != sessionId) return
    pendingTunnelStart = null
    if (reason == null) {
      pending.promise.resolve(tunnelLifecycleResult(sessionId, "connected"))
    } else {
      pending.promise.reject(
        "ERR_TUNNEL_CONNECT_FAILED",
        "Android VPN tunnel startup failed: $reason",
      )
    }
  }

  /**
   * Calls onResult(true) at once, on the calling thread, when VpnService.prepare returns null
   * because consent already exists. Otherwise it opens the consent activity and defers onResult to
   * onActivityResult.
   */
  private fun requestVpnPermission(promise: Promise, onResult: (Boolean) -> Unit) {
    val permissionIntent = VpnService.prepare(reactContext)
    if (permissionIntent == null) {
      onResult(true)
      return
    }

    // Only one consent dialog at a time; a second caller's promise is rejected, while the first
    // keeps waiting.
    if (pendingVpnPermission != null) {
      promise.reject(
        "ERR_VPN_PERMISSION_IN_PROGRESS",
        "Android VPN user consent is already in progress",
      )
      return
    }

    // Without a foreground activity the dialog cannot be shown, so the caller is rejected.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject(
        "ERR_VPN_PERMISSION_REQUIRED",
        "Android VPN user consent is required before starting Rapido VPN",
      )
      return
    }

    // Recorded before launching, so the result callback can find it.
    pendingVpnPermission = PendingVpnPermission(promise, onResult)
    try {
      activity.startActivityForResult(permissionIntent, VPN_PERMISSION_REQUEST_CODE)
    } catch (error: RuntimeException) {
      pendingVpnPermission = null
      promise.reject(
        "ERR_VPN_PERMISSION_REQUIRED",
        "Android VPN consent could not open",
        error,
      )
    }
  }

  /**
   * Test hook: when the launch intent carries the smoke extra, it emits one retryable interruption
   * for the active session after 1000 ms. The extras are removed, so the same intent does not
   * trigger again.
   */
  private fun scheduleSmokeInterruptionIfRequested() {
    if (smokeInterruptionScheduled) {
      return
    }
    val activity = reactContext.currentActivity ?: return
    val intent = activity.intent ?: return
    if (!intent.getBooleanExtra(SMOKE_INTERRUPTION_EXTRA, false)) {
      return
    }
    smokeInterruptionScheduled = true
    val reason = intent.getStringExtra(SMOKE_INTERRUPTION_REASON_EXTRA) ?: "platform_tunnel_interrupted"
    intent.removeExtra(SMOKE_INTERRUPTION_EXTRA)
    intent.removeExtra(SMOKE_INTERRUPTION_REASON_EXTRA)
    mainHandler.postDelayed({
      activeSessionId?.let { sessionId -> tunnelInterruptionSink.notify(sessionId, reason, true) }
    }, SMOKE_INTERRUPTION_DELAY_MS)
  }

  /**
   * Builds the status map. Counters are sent as doubles, and the key schedule and phase come from
   * this module's session rather than from the service status.
   */
  private fun tunnelDataPlaneStatusResult(status: DataPlaneStatus): WritableNativeMap {
    return WritableNativeMap().apply {
      putString("session_id", status.sessionId)
      putBoolean("running", status.running)
      // "reasserting" is added only when the data plane is not running and the service reports a
      // degraded state.
      if (!status.running && GalriLinService.isDegraded()) putString("packet_source_status", "reasserting")
      putInt("active_traffic_key_schedule", activeDataPlaneSession.trafficKeySchedule)
      putInt("active_key_phase", activeDataPlaneSession.keyPhase)
      putString("platform", "android")
      putString("transport", status.transportKind)
      status.lastTransportFailure?.let { putString("packet_source_last_error", it) }
      putDouble("packets_from_device", status.packetsFromDevice.toDouble())
      putDouble("bytes_from_device", status.bytesFromDevice.toDouble())
      putDouble("packets_to_device", status.packetsToDevice.toDouble())
      putDouble("bytes_to_device", status.bytesToDevice.toDouble())
      putDouble("packets_delivered_to_transport", status.packetsDeliveredToTransport.toDouble())
      putDouble("bytes_delivered_to_transport", status.bytesDeliveredToTransport.toDouble())
      putDouble("packets_dropped_before_transport", status.packetsDroppedBeforeTransport.toDouble())
      putDouble("packets_protected_for_server", status.packetsProtectedForServer.toDouble())
      putDouble("bytes_protected_for_server", status.bytesProtectedForServer.toDouble())
      putDouble("transport_errors", status.transportErrors.toDouble())
      val keepalive = status.providerKeepalive
      putString("provider_keepalive_status", keepalive.status)
      putDouble(
        "provider_keepalive_interval_ms",
        keepalive.intervalMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_ack_timeout_ms",
        keepalive.ackTimeoutMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_probes_sent_total",
        keepalive.probesSentTotal.toDouble(),
      )
      putDouble(
        "provider_keepalive_acks_total",
        keepalive.acksTotal.toDouble(),
      )
      putDouble(
        "provider_keepalive_failures_total",
        keepalive.failuresTotal.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_probe_sent_at_ms",
        keepalive.lastProbeSentAtMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_ack_at_ms",
        keepalive.lastAckAtMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_failure_at_ms",
        keepalive.lastFailureAtMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_rtt_ms",
        keepalive.lastRttMs.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_client_counter",
        keepalive.lastClientCounter.toDouble(),
      )
      putDouble(
        "provider_keepalive_last_ack_server_time_ms",
        keepalive.lastAckServerTimeMs.toDouble(),
      )
      putString(
        "provider_keepalive_last_failure_reason",
        keepalive.lastFailureReason,
      )
      // The device risk report is collected again on every status call.
      putMap("android_risk", androidRiskSignalsResult(DeviceIntegrityCollector.getReport(reactContext)))
      putDouble("updated_at_ms", status.updatedAtMs.toDouble())
    }
  }

  /**
   * Common result shape for connect and disconnect outcomes.
   */
  private fun tunnelLifecycleResult(sessionId: String, state: String): WritableNativeMap {
    return WritableNativeMap().apply {
      putString("session_id", sessionId)
      putString("state", state)
      putString("platform", "android")
    }
  }

  /**
   * Builds a TunnelConfig from JavaScript input plus the data-plane fields of the given session.
   * On the first invalid field it rejects the promise and returns null. Optional fields that are
   * absent or null become null or empty lists.
   */
  private fun parseTunnelConfig(
    input: ReadableMap,
    promise: Promise,
    session: RapidoDataPlaneSession = activeDataPlaneSession,
  ): TunnelConfig? {
    val sessionId = input.getString("session_id") ?: run {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "session_id is required")
      return null
    }
    val sessionName = input.getString("session_name") ?: run {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "session_name is required")
      return null
    }
    val address = input.getString("address") ?: run {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "address is required")
      return null
    }
    // Required; fractional values are truncated, so 24.9 becomes 24.
    val prefixLength = readInt(input, "prefix_length", promise) ?: return null
    val routesArray = if (input.hasKey("routes")) input.getArray("routes") else null
    if (routesArray == null) {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "routes is required")
      return null
    }

    val routes = readRoutes(routesArray, promise) ?: return null
    // Excluded routes may be absent or null; when present they are validated like routes.
    val excludedRoutesArray = if (input.hasKey("excluded_ipv4_routes") && !input.isNull("excluded_ipv4_routes")) {
      input.getArray("excluded_ipv4_routes")
    } else {
      null
    }
    val excludedIpv4Routes = if (excludedRoutesArray != null) {
      readRoutes(excludedRoutesArray, promise) ?: return null
    } else {
      emptyList()
    }
    val dnsServers = if (input.hasKey("dns_servers") && !input.isNull("dns_servers")) {
      readStringArray(input.getArray("dns_servers"), "dns_servers", promise) ?: return null
    } else {
      emptyList()
    }
    val mtu = if (input.hasKey("mtu") && !input.isNull("mtu")) {
      readInt(input, "mtu", promise) ?: return null
    } else {
      null
    }
    // Package ids are trimmed, empty ones are dropped, and duplicates are removed while keeping
    // first-seen order.
    val excludedAppPackageIds = if (input.hasKey("excluded_app_package_ids") && !input.isNull("excluded_app_package_ids")) {
      readStringArray(input.getArray("excluded_app_package_ids"), "excluded_app_package_ids", promise)
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.distinct()
        ?: return null
    } else {
      emptyList()
    }
    val packetTransportUdpPort = if (input.hasKey("packet_transport_udp_port") && !input.isNull("packet_transport_udp_port")) {
      readInt(input, "packet_transport_udp_port", promise) ?: return null
    } else {
      null
    }
    val packetTransportUdpReceiveBufferBytes = if (input.hasKey("packet_transport_udp_receive_buffer_bytes") && !input.isNull("packet_transport_udp_receive_buffer_bytes")) {
      readInt(input, "packet_transport_udp_receive_buffer_bytes", promise) ?: return null
    } else {
      null
    }
    val packetTransportUdpSocketTimeoutMs = if (input.hasKey("packet_transport_udp_socket_timeout_ms") && !input.isNull("packet_transport_udp_socket_timeout_ms")) {
      readInt(input, "packet_transport_udp_socket_timeout_ms", promise) ?: return null
    } else {
      null
    }
    val packetTransportWssConnectTimeoutMs = if (
      input.hasKey("packet_transport_wss_connect_timeout_ms") &&
      !input.isNull("packet_transport_wss_connect_timeout_ms")
    ) {
      readInt(input, "packet_transport_wss_connect_timeout_ms", promise) ?: return null
    } else {
      null
    }
    val packetTransportWssMaxMessageBytes = if (
      input.hasKey("packet_transport_wss_max_message_bytes") &&
      !input.isNull("packet_transport_wss_max_message_bytes")
    ) {
      readInt(input, "packet_transport_wss_max_message_bytes", promise) ?: return null
    } else {
      null
    }

    // Transport defaults to "scaffold_drop" and protocol to "raw_udp_dev". The session secret is
    // passed as a base64url string, so an empty secret becomes an empty string.
    return TunnelConfig(
      sessionId = sessionId,
      sessionName = sessionName,
      packetTransportKind = readOptionalString(input, "packet_transport")
        ?: "scaffold_drop",
      dataPlaneProtocol = readOptionalString(input, "data_plane_protocol") ?: "raw_udp_dev",
      packetTransportUdpHost = readOptionalString(input, "packet_transport_udp_host"),
      packetTransportUdpPort = packetTransportUdpPort,
      packetTransportUdpReceiveBufferBytes = packetTransportUdpReceiveBufferBytes,
      packetTransportUdpSocketTimeoutMs = packetTransportUdpSocketTimeoutMs,
      packetTransportWssUrl = readOptionalString(input, "packet_transport_wss_url"),
      packetTransportWssSubprotocol = readOptionalString(input, "packet_transport_wss_subprotocol"),
      packetTransportWssConnectTimeoutMs = packetTransportWssConnectTimeoutMs,
      packetTransportWssMaxMessageBytes = packetTransportWssMaxMessageBytes,
      dataPlaneUserId = session.userId,
      dataPlaneDeviceId = session.deviceId,
      dataPlaneDeviceCredentialId = session.deviceCredentialId,
      dataPlaneClientNonce = session.clientNonce,
      dataPlaneServerNonce = session.serverNonce,
      dataPlaneKeyPhase = session.keyPhase,
      dataPlaneSelectedTransformProfile = session.selectedTransformProfile,
      dataPlaneSelectedHandshakeProfile = session.selectedHandshakeProfile,
      dataPlaneTrafficKeySchedule = session.trafficKeySchedule,
      dataPlaneForwardSecretSharedSecret = base64Url(session.forwardSecretSharedSecret),
      dataPlaneForwardSecretTranscriptHash = session.forwardSecretTranscriptHash,
      address = address,
      prefixLength = prefixLength,
      routes = routes,
      excludedIpv4Routes = excludedIpv4Routes,
      dnsServers = dnsServers,
      mtu = mtu,
      excludedAppPackageIds = excludedAppPackageIds,
      authorizationDeadlineElapsedNanos = session.authorizationDeadlineElapsedNanos,
    )
  }

  /**
   * Emits the interruption event to JavaScript with a wall-clock timestamp in at_ms.
   */
  fun emitSessionInterrupted(sessionId: String, reason: String, retryable: Boolean) {
    val payload = Arguments.createMap().apply {
      putString("session_id", sessionId)
      putString("reason", reason)
      putBoolean("retryable", retryable)
      putDouble("at_ms", System.currentTimeMillis().toDouble())
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(SESSION_INTERRUPTED_EVENT, payload)
  }

  /**
   * Each entry must be a map with a non-blank address and a numeric prefix_length. The first bad
   * entry rejects the promise and discards all routes.
   */
  private fun readRoutes(routesArray: ReadableArray, promise: Promise): List<TunnelRoute>? {
    val routes = ArrayList<TunnelRoute>()
    for (index in 0 until routesArray.size()) {
      if (routesArray.getType(index) != ReadableType.Map) {
        promise.reject("ERR_INVALID_TUNNEL_CONFIG", "routes entries must be objects")
        return null
      }
      val routeMap = routesArray.getMap(index)
      val address = routeMap?.getString("address")?.takeIf { it.isNotBlank() }
      if (routeMap == null || address == null) {
        promise.reject("ERR_INVALID_TUNNEL_CONFIG", "route address is required")
        return null
      }
      val routePrefixLength = readInt(routeMap, "prefix_length", promise) ?: return null
      routes.add(TunnelRoute(address = address, prefixLength = routePrefixLength))
    }
    return routes
  }

  /**
   * A null array is rejected here, so callers can pass getArray results straight in.
   */
  private fun readStringArray(values: ReadableArray?, fieldName: String, promise: Promise): List<String>? {
    if (values == null) {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "$fieldName must be an array")
      return null
    }

    val items = ArrayList<String>()
    for (index in 0 until values.size()) {
      if (values.getType(index) != ReadableType.String) {
        promise.reject("ERR_INVALID_TUNNEL_CONFIG", "$fieldName entries must be strings")
        return null
      }
      // A string entry is never expected to be null; orEmpty maps one to "".
      items.add(values.getString(index).orEmpty())
    }
    return items
  }

  /**
   * A missing or non-number field rejects the promise. Doubles are truncated toward zero by toInt.
   */
  private fun readInt(input: ReadableMap, fieldName: String, promise: Promise): Int? {
    if (!input.hasKey(fieldName) || input.getType(fieldName) != ReadableType.Number) {
      promise.reject("ERR_INVALID_TUNNEL_CONFIG", "$fieldName must be a number")
      return null
    }

    return input.getDouble(fieldName).toInt()
  }

  /**
   * Unlike readInt, a missing or wrong-typed field silently gives null without rejecting.
   */
  private fun readOptionalInt(input: ReadableMap, fieldName: String): Int? {
    return if (!input.hasKey(fieldName) || input.isNull(fieldName) || input.getType(fieldName) != ReadableType.Number) {
      null
    } else {
      input.getDouble(fieldName).toInt()
    }
  }

  /**
   * A value of the wrong type gives null, the same as a missing one.
   */
  private fun readOptionalString(input: ReadableMap, fieldName: String): String? {
    return if (!input.hasKey(fieldName) || input.isNull(fieldName) || input.getType(fieldName) != ReadableType.String) {
      null
    } else {
      input.getString(fieldName)
    }
  }

  /**
   * Truncates the double toward zero; values above 2^53 were already rounded by JavaScript.
   */
  private fun readLong(input: ReadableMap, fieldName: String): Long? {
    return if (!input.hasKey(fieldName) || input.isNull(fieldName) || input.getType(fieldName) != ReadableType.Number) {
      null
    } else {
      input.getDouble(fieldName).toLong()
    }
  }

  /**
   * Returns an empty list for an absent or null field and accepts only the numbers 0, 1 and 2; for
   * example, [2, 2.7] becomes [2, 2], and [3] is rejected with ERR_UNSUPPORTED_ plus the prefix.
   * Error codes are built from the prefix, such as ERR_INVALID_HANDSHAKE_PROFILE.
   */
  private fun readWireIdArray(
    input: ReadableMap,
    fieldName: String,
    errorPrefix: String,
    promise: Promise,
  ): List<Int>? {
    if (!input.hasKey(fieldName) || input.isNull(fieldName)) return emptyList()
    if (input.getType(fieldName) != ReadableType.Array) {
      promise.reject("ERR_INVALID_$errorPrefix", "$fieldName must be an array")
      return null
    }
    val array = input.getArray(fieldName)
    if (array == null) {
      promise.reject("ERR_INVALID_$errorPrefix", "$fieldName must be an array")
      return null
    }
    val values = mutableListOf<Int>()
    for (index in 0 until array.size()) {
      if (array.getType(index) != ReadableType.Number) {
        promise.reject("ERR_INVALID_$errorPrefix", "$fieldName entries must be numbers")
        return null
      }
      val value = array.getDouble(index).toInt()
      if (value !in 0..2) {
        promise.reject("ERR_UNSUPPORTED_$errorPrefix", "$fieldName entries must be 0, 1, or 2")
        return null
      }
      values.add(value)
    }
    return values
  }

  /**
   * Consumes the prepared handshake for the client key and returns its secret only when three
   * things hold: the stored trusted identity equals the server's, the identity pinned in
   * sessionInit input equals the server's, and the recomputed transcript hash equals the server's.
   * Otherwise the secret is zeroed and null is returned.
   */
  private fun activateForwardSecretHandshake(
    sessionId: String,
    clientNonce: Long,
    serverNonce: Long,
    userId: String,
    deviceId: String,
    deviceCredentialId: String?,
    preferredCodec: String,
    selectedTransformProfile: Int,
    handshakeProfiles: List<Int>,
    trafficKeySchedules: List<Int>,
    selectedHandshakeProfile: Int,
    selectedTrafficKeySchedule: Int,
    noiseClientEphemeralPublicKey: String?,
    expectedStaticKeyId: String?,
    expectedStaticPublicKey: String?,
    actualStaticKeyId: String?,
    actualStaticPublicKey: String?,
    transcriptHash: String?,
  ): ByteArray? {
    val clientPublicKey = noiseClientEphemeralPublicKey?.takeIf { it.isNotBlank() } ?: return null
    val now = SystemClock.elapsedRealtime()
    // Expired entries are pruned first, so an expired key returns null here. A consumed key cannot
    // be used again.
    val pending = consumeForwardSecretHandshake(clientPublicKey, now) ?: return null
    var valid = pending.trustedServerStaticKeyId == actualStaticKeyId &&
      pending.trustedServerStaticPublicKey == actualStaticPublicKey
    // Null expected values only pass when the server also sent null.
    if (expectedStaticKeyId != actualStaticKeyId || expectedStaticPublicKey != actualStaticPublicKey) valid = false
    val expectedTranscriptHash = if (valid) {
      forwardSecretTranscriptHash(
        sessionId, clientNonce, serverNonce, userId, deviceId, deviceCredentialId, preferredCodec,
        selectedTransformProfile, handshakeProfiles, trafficKeySchedules,
        selectedHandshakeProfile, selectedTrafficKeySchedule, clientPublicKey, pending.trustedServerStaticKeyId,
        pending.trustedServerStaticPublicKey,
      )
    } else null
    // A null hash from the server never matches, because the computed hash is a string.
    return if (valid && expectedTranscriptHash == transcriptHash) {
      pending.sharedSecret
    } else {
      pending.sharedSecret.fill(0)
      null
    }
  }

  /**
   * The epoch is read under the lock. publishNetworkPathIfChanged calls this while already holding
   * the lock, which works because JVM monitors are reentrant.
   */
  private fun networkPathResult(snapshot: MobileNetworkPathSnapshot): WritableNativeMap {
    return WritableNativeMap().apply {
      synchronized(networkPathLock) {
        putDouble("epoch", networkPathEpoch.toDouble())
      }
      putString("status", snapshot.status)
      putString("transport", snapshot.transport)
      putBoolean("has_internet_capability", snapshot.hasInternetCapability)
      putBoolean("validated", snapshot.validated)
      putBoolean("metered", snapshot.metered)
      putBoolean("roaming", snapshot.roaming)
    }
  }

  /**
   * The compare and update run under the lock, and the event is emitted outside it. When there is
   * no active React instance the epoch still advances but no event is sent.
   */
  private fun publishNetworkPathIfChanged() {
    val result = synchronized(networkPathLock) {
      val snapshot = currentNetworkPathSnapshot()
      if (snapshot.fingerprint == lastNetworkPathFingerprint) {
        null
      } else {
        lastNetworkPathFingerprint = snapshot.fingerprint
        networkPathEpoch += 1
        networkPathResult(snapshot)
      }
    } ?: return
    if (!reactContext.hasActiveReactInstance()) return
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(NETWORK_PATH_CHANGED_EVENT, result)
  }

  /**
   * Transport precedence is cellular, then Wi-Fi, then Ethernet, then "other". metered and roaming
   * are true unless the NOT_ capability is present, so with no network both are true, status is
   * "unavailable" and transport is "unknown".
   */
  private fun currentNetworkPathSnapshot(): MobileNetworkPathSnapshot {
    val network = connectivityManager.activeNetwork
    val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
    val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    val transport = when {
      capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
      capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
      capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "wired"
      capabilities != null -> "other"
      else -> "unknown"
    }
    val status = when {
      network == null || !hasInternet -> "unavailable"
      else -> "satisfied"
    }
    val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    val metered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
    val roaming = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) != true
    val networkHandle = network?.networkHandle ?: 0L
    // Including the network handle makes a switch between two networks with identical capabilities
    // count as a change; with no network the handle is 0.
    val fingerprint =
      listOf(networkHandle, status, transport, hasInternet, validated, metered, roaming)
        .joinToString("|")
    return MobileNetworkPathSnapshot(
      status = status,
      transport = transport,
      hasInternetCapability = hasInternet,
      validated = validated,
      metered = metered,
      roaming = roaming,
      fingerprint = fingerprint,
    )
  }

  /**
   * Retires any entry with the same key, prunes while reserving one slot, and then inserts; for
   * example, with maxPending 4 and 4 live entries, the oldest is evicted and the count returns to
   * 4.
   */
  private fun storePendingForwardSecretHandshake(
    publicKey: String,
    handshake: PendingForwardSecretHandshake,
    now: Long,
    maxPending: Int,
  ) = synchronized(pendingForwardSecretHandshakes) {
    retireForwardSecretHandshake(publicKey)
    prunePendingForwardSecretHandshakes(now, maxPending, reserveSlot = true)
    pendingForwardSecretHandshakes[publicKey] = handshake
  }

  /**
   * Prunes with the default limit and no reserved slot, then removes the entry without zeroing it;
   * the caller owns the secret afterwards.
   */
  private fun consumeForwardSecretHandshake(
    publicKey: String,
    now: Long,
  ): PendingForwardSecretHandshake? = synchronized(pendingForwardSecretHandshakes) {
    prunePendingForwardSecretHandshakes(now, DEFAULT_MAX_PENDING_HANDSHAKES, reserveSlot = false)
    pendingForwardSecretHandshakes.remove(publicKey)
  }

  /**
   * Retires entries whose expiry is at or before now, then evicts the oldest remaining entries
   * until the count is within the limit, minus one when a slot is reserved.
   */
  private fun prunePendingForwardSecretHandshakes(
    now: Long,
    maxPending: Int,
    reserveSlot: Boolean,
  ) = synchronized(pendingForwardSecretHandshakes) {
    val expired = pendingForwardSecretHandshakes
      .filterValues { it.expiresAtMs <= now }
      .keys
      .toList()
    for (key in expired) retireForwardSecretHandshake(key)
    val allowedCount = maxPending - if (reserveSlot) 1 else 0
    while (pendingForwardSecretHandshakes.size > allowedCount) {
      retireForwardSecretHandshake(pendingForwardSecretHandshakes.keys.first())
    }
  }

  /**
   * Null or blank keys are ignored, so callers can pass an optional ephemeral key directly.
   */
  private fun retireForwardSecretHandshake(publicKey: String?) = synchronized(pendingForwardSecretHandshakes) {
    if (publicKey.isNullOrBlank()) return@synchronized
    pendingForwardSecretHandshakes.remove(publicKey)?.sharedSecret?.fill(0)
  }

  /**
   * Zeroes every stored secret before clearing the map.
   */
  private fun retireAllPendingForwardSecretHandshakes() = synchronized(pendingForwardSecretHandshakes) {
    pendingForwardSecretHandshakes.values.forEach { it.sharedSecret.fill(0) }
    pendingForwardSecretHandshakes.clear()
  }

  /**
   * Expects unpadded URL-safe base64. A malformed string throws from decode, and a wrong length
   * throws from check; prepareForwardSecretHandshake catches both.
   */
  private fun decodeBase64Url32(value: String): ByteArray = Base64.decode(value, BASE64_FLAGS).also {
    check(it.size == 32) { "expected 32-byte base64url value" }
  }

  /**
   * Hashes a fixed header line followed by length-prefixed fields with SHA-256 and returns
   * base64url. Nonces are written as unsigned decimals, so -1 becomes 18446744073709551615. Field
   * order and names must match what the server hashes.
   */
  private fun forwardSecretTranscriptHash(
    sessionId: String,
    clientNonce: Long,
    serverNonce: Long,
    userId: String,
    deviceId: String,
    deviceCredentialId: String?,
    preferredCodec: String,
    selectedTransformProfile: Int,
    handshakeProfiles: List<Int>,
    trafficKeySchedules: List<Int>,
    selectedHandshakeProfile: Int,
    selectedTrafficKeySchedule: Int,
    noiseClientEphemeralPublicKey: String,
    noiseServerStaticKeyId: String,
    noiseServerStaticPublicKey: String,
  ): String {
    val transcript = buildString {
      append("rapido-noise-nk-x25519-chachapoly-sha256-v1\n")
      appendTranscriptField("session_id", sessionId)
      appendTranscriptField("client_nonce", clientNonce.toULong().toString())
      appendTranscriptField("server_nonce", serverNonce.toULong().toString())
      appendTranscriptField("user_id", userId)
      appendTranscriptField("device_id", deviceId)
      appendTranscriptField("device_credential_id", deviceCredentialId.orEmpty())
      appendTranscriptField("preferred_codec", preferredCodec)
      appendTranscriptField("selected_transform_profile", selectedTransformProfile.toString())
      appendTranscriptField("handshake_profiles", handshakeProfiles.joinToString(","))
      appendTranscriptField("traffic_key_schedules", trafficKeySchedules.joinToString(","))
      appendTranscriptField("selected_handshake_profile", selectedHandshakeProfile.toString())
      appendTranscriptField("selected_traffic_key_schedule", selectedTrafficKeySchedule.toString())
      appendTranscriptField("noise_nk_client_ephemeral_public_key", noiseClientEphemeralPublicKey)
      appendTranscriptField("noise_nk_server_static_key_id", noiseServerStaticKeyId)
      appendTranscriptField("noise_nk_server_static_public_key", noiseServerStaticPublicKey)
    }
    return base64Url(MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray(Charsets.UTF_8)))
  }

  /**
   * A secret waiting for sessionInit. expiresAtMs is on the elapsedRealtime clock, not wall-clock
   * time.
   */
  private data class PendingForwardSecretHandshake(
    val trustedServerStaticKeyId: String,
    val trustedServerStaticPublicKey: String,
    val sharedSecret: ByteArray,
    val expiresAtMs: Long,
  )

  /**
   * A compared view of the default network. Only fingerprint is used to detect changes.
   */
  private data class MobileNetworkPathSnapshot(
    val status: String,
    val transport: String,
    val hasInternetCapability: Boolean,
    val validated: Boolean,
    val metered: Boolean,
    val roaming: Boolean,
    val fingerprint: String,
  )

  /**
   * Signs the device-credential transcript. "g-" users must offer exactly [2] for both profile
   * lists and are signed by DeviceGuestKeys; others use the device's Keystore P-256 key with
   * SHA256withECDSA, whose DER signature is base64url-encoded.
   */
  private fun signDeviceCredentialProof(
    sessionId: String,
    clientNonce: Long,
    userId: String,
    deviceId: String,
    deviceCredentialId: String,
    preferredCodec: String,
    transformProfiles: List<Int>,
    handshakeProfiles: List<Int>,
    trafficKeySchedules: List<Int>,
    noiseClientEphemeralPublicKey: String?,
  ): String {
    val transcript = deviceCredentialTranscript(
      sessionId = sessionId,
      clientNonce = clientNonce,
      userId = userId,
      deviceId = deviceId,
      deviceCredentialId = deviceCredentialId,
      preferredCodec = preferredCodec,
      transformProfiles = transformProfiles,
      handshakeProfiles = handshakeProfiles,
      trafficKeySchedules = trafficKeySchedules,
      noiseClientEphemeralPublicKey = noiseClientEphemeralPublicKey,
    ).toByteArray(Charsets.UTF_8)
    if (userId.startsWith("g-")) {
      require(handshakeProfiles == listOf(HANDSHAKE_PROFILE_FORWARD_SECRET_V1) &&
        trafficKeySchedules == listOf(TRAFFIC_KEY_SCHEDULE_FORWARD_SECRET_V1))
      return DeviceGuestKeys.signTranscript(userId, deviceId, deviceCredentialId, transcript)
    }
    val entry = ensureDeviceCredentialPrivateKeyEntry(deviceId)
    val signature = Signature.getInstance("SHA256withECDSA")
    signature.initSign(entry.privateKey)
    signature.update(transcript)
    return base64Url(signature.sign())
  }

  /**
   * Copies the risk report into a map. adb_enabled and development_settings_enabled are omitted
   * when their value is null.
   */
  private fun androidRiskSignalsResult(risk: RapidoAndroidRiskSignals): WritableNativeMap {
    return WritableNativeMap().apply {
      putDouble("schema_version", risk.schemaVersion.toDouble())
      putDouble("evaluated_at_ms", risk.evaluatedAtMs.toDouble())
      putString("package_name", risk.packageName)
      putString("version_name", risk.versionName)
      putDouble("version_code", risk.versionCode.toDouble())
      putString("installer_package_name", risk.installerPackageName)
      putArray("signature_sha256", stringArrayResult(risk.signatureSha256))
      putBoolean("app_debuggable", risk.appDebuggable)
      putBoolean("debugger_connected", risk.debuggerConnected)
      putBoolean("waiting_for_debugger", risk.waitingForDebugger)
      risk.adbEnabled?.let { putBoolean("adb_enabled", it) }
      risk.developmentSettingsEnabled?.let { putBoolean("development_settings_enabled", it) }
      putString("build_tags", risk.buildTags)
      putString("build_type", risk.buildType)
      putArray("root_indicators", stringArrayResult(risk.rootIndicators))
      putArray("hooking_indicators", stringArrayResult(risk.hookingIndicators))
      putString("risk_level", risk.riskLevel)
      putArray("risk_signals", stringArrayResult(risk.riskSignals))
      putArray("collection_errors", stringArrayResult(risk.collectionErrors))
    }
  }

  /**
   * Copies a string list into a bridge array, keeping order.
   */
  private fun stringArrayResult(values: List<String>): WritableNativeArray {
    return WritableNativeArray().apply {
      values.forEach(::pushString)
    }
  }

  /**
   * Transcript signed for entitlement refresh, using the same length-prefixed field format as the
   * other transcripts.
   */
  private fun accountEntitlementRefreshTranscript(
    userId: String,
    deviceId: String,
    credentialId: String,
    requestedAtMs: Long,
    proofScheme: String,
  ): String =
    buildString {
      append("rapido-account-entitlement-refresh-v1\n")
      appendTranscriptField("user_id", userId)
      appendTranscriptField("device_id", deviceId)
      appendTranscriptField("device_credential_id", credentialId)
      appendTranscriptField("requested_at_ms", requestedAtMs.toString())
      appendTranscriptField("proof_scheme", proofScheme)
    }

  /**
   * Signs an entitlement-refresh transcript with the device's Keystore key, creating the key if it
   * is missing. Ids are trimmed first, so " abc " uses the same key alias as "abc".
   * requested_at_ms must be positive, and proof_scheme must match exactly.
   */
  @ReactMethod
  fun signAccountEntitlementRefresh(input: ReadableMap, promise: Promise) {
    val userId = readOptionalString(input, "user_id")?.trim()
    val deviceId = readOptionalString(input, "device_id")?.trim()
    val credentialId = readOptionalString(input, "credential_id")?.trim()
    val requestedAtMs = readLong(input, "requested_at_ms")
    val proofScheme = readOptionalString(input, "proof_scheme")
    if (
      userId.isNullOrBlank() ||
      deviceId.isNullOrBlank() ||
      credentialId.isNullOrBlank() ||
      requestedAtMs == null ||
      requestedAtMs <= 0 ||
      proofScheme != "rapido-device-p256-sha256-v1"
    ) {
      promise.reject("ERR_INVALID_DEVICE_CREDENTIAL", "entitlement refresh proof input is invalid")
      return
    }

    try {
      val entry = ensureDeviceCredentialPrivateKeyEntry(deviceId)
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(entry.privateKey)
      signature.update(
        accountEntitlementRefreshTranscript(
          userId,
          deviceId,
          credentialId,
          requestedAtMs,
          proofScheme,
        ).toByteArray(Charsets.UTF_8),
      )
      promise.resolve(WritableNativeMap().apply {
        putString("proof_scheme", proofScheme)
        putString("proof", base64Url(signature.sign()))
      })
    } catch (error: Exception) {
      promise.reject(
        "ERR_DEVICE_CREDENTIAL_PROOF",
        error.message ?: "entitlement refresh proof failed",
      )
    }
  }

  /**
   * Guest variant of the entitlement proof. The device id is fixed to "android-guest", ids are not
   * trimmed, and every failure maps to a single error code.
   */
  @ReactMethod
  fun signAndroidDtlsGuestProof(input: ReadableMap, promise: Promise) {
    try {
      val userId = checkNotNull(readOptionalString(input, "user_id"))
      val credentialId = checkNotNull(readOptionalString(input, "credential_id"))
      val requestedAtMs = checkNotNull(readLong(input, "requested_at_ms"))
      require(requestedAtMs > 0)
      val proof = DeviceGuestKeys.signTranscript(
        userId,
        "android-guest",
        credentialId,
        accountEntitlementRefreshTranscript(
          userId,
          "android-guest",
          credentialId,
          requestedAtMs,
          "rapido-device-p256-sha256-v1",
        ).toByteArray(Charsets.UTF_8),
      )
      promise.resolve(WritableNativeMap().apply {
        putString("proof_scheme", "rapido-device-p256-sha256-v1")
        putString("proof", proof)
      })
    } catch (_: Exception) {
      promise.reject("ERR_DTLS_GUEST_PROOF", "Android DTLS guest authorization signing failed")
    }
  }

  /**
   * Device-credential proof transcript. Both profile lines are added together when either list is
   * non-empty; for example, [] and [2] give "handshake_profiles:0:" and
   * "traffic_key_schedules:1:2". The ephemeral key line is added only when the key is non-blank.
   */
  private fun deviceCredentialTranscript(
    sessionId: String,
    clientNonce: Long,
    userId: String,
    deviceId: String,
    deviceCredentialId: String,
    preferredCodec: String,
    transformProfiles: List<Int>,
    handshakeProfiles: List<Int>,
    trafficKeySchedules: List<Int>,
    noiseClientEphemeralPublicKey: String?,
  ): String =
    buildString {
      append("rapido-device-credential-proof-v1\n")
      appendTranscriptField("session_id", sessionId)
      appendTranscriptField("client_nonce", clientNonce.toULong().toString())
      appendTranscriptField("user_id", userId)
      appendTranscriptField("device_id", deviceId)
      appendTranscriptField("device_credential_id", deviceCredentialId)
      appendTranscriptField("proof_scheme", "rapido-device-p256-sha256-v1")
      appendTranscriptField("preferred_codec", preferredCodec)
      appendTranscriptField("transform_profiles", transformProfiles.joinToString(","))
      if (handshakeProfiles.isNotEmpty() || trafficKeySchedules.isNotEmpty()) {
        appendTranscriptField("handshake_profiles", handshakeProfiles.joinToString(","))
        appendTranscriptField("traffic_key_schedules", trafficKeySchedules.joinToString(","))
      }
      if (!noiseClientEphemeralPublicKey.isNullOrBlank()) {
        appendTranscriptField(
          "noise_nk_client_ephemeral_public_key",
          noiseClientEphemeralPublicKey,
        )
      }
    }

  /**
   * Writes name:length:value and a newline, where length is the UTF-8 byte count; for example, "é"
   * is written with length 2. The length prefix keeps field boundaries unambiguous even when a
   * value contains ':' or a newline.
   */
  private fun StringBuilder.appendTranscriptField(fieldName: String, value: String) {
    append(fieldName)
    append(':')
    append(value.toByteArray(Charsets.UTF_8).size)
    append(':')
    append(value)
    append('\n')
  }

  /**
   * The alias is the prefix plus the base64url of the UTF-8 device id, so any device id yields a
   * distinct alias.
   */
  private fun deviceCredentialKeyAlias(deviceId: String): String =
    DEVICE_CREDENTIAL_KEY_PREFIX + base64Url(deviceId.toByteArray(Charsets.UTF_8))

  /**
   * Accepts 1 to 172 base64url-alphabet characters. The guest id maps to a fixed installation
   * alias, and other ids reuse the device-credential alias, so DTLS enrollment and credential
   * proofs share one key.
   */
  private fun dtlsKeyAlias(deviceId: String): String {
    require(deviceId.matches(Regex("[A-Za-z0-9_-]{1,172}")))
    return if (deviceId == "android-guest") "rapido_guest_installation_v1" else deviceCredentialKeyAlias(deviceId)
  }

  /**
   * Returns the existing Keystore entry or generates a P-256 key usable for signing and verifying
   * with SHA-256. The key is read back from the keystore after generation so both paths return the
   * same entry type.
   */
  private fun ensureDeviceCredentialPrivateKeyEntry(deviceId: String): KeyStore.PrivateKeyEntry {
    val alias = deviceCredentialKeyAlias(deviceId)
    val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keystore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }

    val generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      "AndroidKeyStore",
    )
    generator.initialize(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
      )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build(),
    )
    generator.generateKeyPair()

    return keystore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
  }

  /**
   * Uncompressed point encoding: the byte 0x04 followed by X and Y, each padded to 32 bytes, for
   * 65 bytes in total.
   */
  private fun publicKeyX963(publicKey: ECPublicKey): ByteArray {
    val encoded = ByteArray(65)
    encoded[0] = 0x04
    toFixedUnsignedBytes(publicKey.w.affineX, 32).copyInto(encoded, 1)
    toFixedUnsignedBytes(publicKey.w.affineY, 32).copyInto(encoded, 33)
    return encoded
  }

  private fun base64Url(value: ByteArray): String {
    return Base64.encodeToString(value, BASE64_FLAGS)
  }

  /**
   * BigInteger.toByteArray adds a leading zero byte when the top bit is set, and this strips it.
   * Longer results keep the low-order bytes, and shorter ones are left-padded with zeros; for
   * example, 31 bytes gain one leading zero.
   */
  private fun toFixedUnsignedBytes(value: BigInteger, width: Int): ByteArray {
    var bytes = value.toByteArray()
    if (bytes.size > 1 && bytes[0].toInt() == 0) {
      bytes = bytes.copyOfRange(1, bytes.size)
    }
    if (bytes.size > width) {
      return bytes.copyOfRange(bytes.size - width, bytes.size)
    }
    return ByteArray(width - bytes.size) + bytes
  }

  /**
   * A private SharedPreferences file holding base64url ciphertexts keyed by the caller's key
   * string.
   */
  private fun secureStoragePrefs() =
    reactContext.getSharedPreferences(SECURE_STORAGE_PREFS, Context.MODE_PRIVATE)

  /**
   * Allows 1 to 128 characters of letters, digits, '.', '_' and '-'. isLetterOrDigit also accepts
   * non-ASCII letters and digits.
   */
  private fun isSafeStorageKey(value: String?): Boolean {
    if (value.isNullOrBlank() || value.length > 128) {
      return false
    }

    return value.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
  }

  /**
   * The output is base64url of [IV length byte][IV][ciphertext with GCM tag]. No IV is passed, so
   * the cipher generates one, and it is read back from cipher.iv for storage.
   */
  private fun encryptSecureStorageValue(value: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, secureStorageKey())
    val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    val payload = ByteArrayOutputStream()
    payload.write(cipher.iv.size)
    payload.write(cipher.iv)
    payload.write(ciphertext)
    return base64Url(payload.toByteArray())
  }

  /**
   * Parses the layout written by encryptSecureStorageValue and requires at least one byte after
   * the IV. doFinal checks a 128-bit tag and throws when the data or key does not match.
   */
  private fun decryptSecureStorageValue(value: String): String {
    val payload = Base64.decode(value, BASE64_FLAGS)
    check(payload.isNotEmpty()) { "secure storage payload is empty" }
    val ivLength = payload[0].toInt() and 0xff
    check(ivLength > 0 && 1 + ivLength < payload.size) { "secure storage payload is invalid" }
    val iv = payload.copyOfRange(1, 1 + ivLength)
    val ciphertext = payload.copyOfRange(1 + ivLength, payload.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, secureStorageKey(), GCMParameterSpec(128, iv))
    return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
  }

  /**
   * Returns the Keystore AES key under the fixed alias, generating a GCM, no-padding
   * encrypt/decrypt key on first use.
   */
  private fun secureStorageKey(): SecretKey {
    val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keystore.getKey(SECURE_STORAGE_KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore",
    )
    generator.init(
      KeyGenParameterSpec.Builder(
        SECURE_STORAGE_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    return generator.generateKey()
  }

  /**
   * The caller's promise, used for rejection on invalidate, and the callback that receives the
   * consent result.
   */
  private data class PendingVpnPermission(
    val promise: Promise,
    val complete: (Boolean) -> Unit,
  )

  /**
   * The config whose session id completeTunnelStart matches, and the promise resolved when the
   * start ends.
   */
  private data class PendingTunnelStart(
    val config: TunnelConfig,
    val promise: Promise,
  )

  /**
   * Defaults describe "no session": empty ids, zero nonces, bootstrap profile numbers, an empty
   * secret, and a zero deadline meaning no grant.
   */
  private data class RapidoDataPlaneSession(
    val sessionId: String = "",
    val userId: String = "",
    val deviceId: String = "",
    val deviceCredentialId: String = "",
    val clientNonce: Long = 0,
    val serverNonce: Long = 0,
    val keyPhase: Int = 0,
    val selectedTransformProfile: Int = 0,
    val selectedHandshakeProfile: Int = HANDSHAKE_PROFILE_V0_BOOTSTRAP,
    val trafficKeySchedule: Int = TRAFFIC_KEY_SCHEDULE_V0_BOOTSTRAP,
    val forwardSecretSharedSecret: ByteArray = ByteArray(0),
    val forwardSecretTranscriptHash: String = "",
    val authorizationDeadlineElapsedNanos: Long = 0,
  )

  /**
   * Handshake profile and key schedule ids are 0, 1 and 2, the only values readWireIdArray
   * accepts.
   */
  companion object {
    private const val HANDSHAKE_PROFILE_V0_BOOTSTRAP = 0
    private const val HANDSHAKE_PROFILE_PRODUCTION_V1 = 1
    private const val HANDSHAKE_PROFILE_FORWARD_SECRET_V1 = 2
    private const val TRAFFIC_KEY_SCHEDULE_V0_BOOTSTRAP = 0
    private const val TRAFFIC_KEY_SCHEDULE_PRODUCTION_V1 = 1
    private const val TRAFFIC_KEY_SCHEDULE_FORWARD_SECRET_V1 = 2
    private const val SECURE_STORAGE_PREFS = "rapido_secure_storage_v1"
    private const val SECURE_STORAGE_KEY_ALIAS = "rapido_secure_storage_key_v1"
    private const val DEVICE_CREDENTIAL_SCHEME = "rapido-device-p256-v1"
    private const val DEVICE_CREDENTIAL_PUBLIC_KEY_FORMAT = "p256-x963-base64url"
    private const val DEVICE_CREDENTIAL_KEY_PREFIX = "rapido_device_credential_"
    private const val VPN_PERMISSION_REQUEST_CODE = 7001
    const val SESSION_INTERRUPTED_EVENT = "GalriLinBridgeSessionInterrupted"
    const val NETWORK_PATH_CHANGED_EVENT = "GalriLinBridgeNetworkPathChanged"
    /**
     * URL-safe alphabet without line wraps or padding, used for every base64 value this module
     * encodes or decodes.
     */
    private val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private const val DEFAULT_CONTROL_TIMEOUT_MS = 5_000

    private const val SMOKE_INTERRUPTION_EXTRA = "rapido_smoke_interruption"
    private const val SMOKE_INTERRUPTION_REASON_EXTRA = "rapido_smoke_interruption_reason"
    private const val SMOKE_INTERRUPTION_DELAY_MS = 1_000L
    /**
     * Added to the WSS connect timeout to get the tunnel-start timeout.
     */
    private const val TUNNEL_START_TIMEOUT_MARGIN_MS = 5_000L
    /**
     * The start timeout is clamped to this range after the margin is added.
     */
    private const val TUNNEL_START_TIMEOUT_MIN_MS = 10_000L
    private const val TUNNEL_START_TIMEOUT_MAX_MS = 65_000L
    /**
     * Upper bounds for the clamped TTL and pending-count inputs of prepareForwardSecretHandshake,
     * and their defaults.
     */
    private const val DEFAULT_PENDING_HANDSHAKE_TTL_MS = 60_000L
    private const val DEFAULT_MAX_PENDING_HANDSHAKES = 4
  }
}
