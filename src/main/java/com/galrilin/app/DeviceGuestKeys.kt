/*
 * Proves a device's enrollment and signs later transcripts with an EC P-256 key held in the
 * Android keystore. enroll validates a server nonce, hashes the device's ANDROID_ID, and makes
 * sure a long-lived install key exists. It then builds a transcript from these values and signs it
 * twice: once with the install key, and once with a short-lived witness key whose attestation
 * certificate chain is returned. The install key persists across calls, so signTranscript works
 * only after enroll has created it at least once.
 */
package com.galrilin.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

object DeviceGuestKeys {
    private const val INSTALL_KEY = "rapido_guest_installation_v1"
    private const val WITNESS_KEY = "rapido_guest_enrollment_witness_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val scopeRegex = Regex("^[0-9a-f]{16}$")

    /**
     * Serializes enrollments, because each call deletes and recreates the one shared witness
     * alias.
     */
    @Synchronized
    fun enroll(context: Context, encodedNonce: String): GuestEnrollmentProof {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        require((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        // Unpadded base64url of 32 bytes is always 43 characters, since 32 * 4 / 3 rounds up to
        // 43.
        require(encodedNonce.length == 43)
        val nonce = Base64.decode(encodedNonce, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        require(nonce.size == 32)
        // The round trip rejects non-canonical spellings, for example a last character with stray
        // low bits that decodes to the same 32 bytes.
        require(encodeBase64(nonce) == encodedNonce)

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // ANDROID_ID must be exactly 16 lowercase hex digits; only its domain-separated SHA-256
        // leaves this method.
        require(androidId != null && scopeRegex.matches(androidId))
        val scopeHash = sha256(
            "rapido-guest-v1\u0000android-scope\u0000$androidId".toByteArray(Charsets.UTF_8),
        )
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The install key is created once and reused, so its public key stays stable across
        // enrollments.
        if (!keyStore.containsAlias(INSTALL_KEY)) {
            createKeyPair(alias = INSTALL_KEY, challenge = null)
        }
        val installKey = encodePublicKey(keyStore)
        val transcript = "rapido-guest-v1\u0000enroll\u0000"
            .toByteArray(Charsets.UTF_8)
            .plus(nonce)
            .plus(scopeHash)
            .plus(installKey)

        try {
            if (keyStore.containsAlias(WITNESS_KEY)) {
                keyStore.deleteEntry(WITNESS_KEY)
            }
            // Using the transcript hash as the attestation challenge binds the witness chain to
            // this nonce, scope hash and install key.
            createKeyPair(alias = WITNESS_KEY, challenge = sha256(transcript))
            val chain = keyStore.getCertificateChain(WITNESS_KEY)
            require(chain != null && chain.size in 3..12)
            return GuestEnrollmentProof(
                encodeBase64(scopeHash),
                encodeBase64(installKey),
                signWithKey(keyStore, INSTALL_KEY, transcript),
                signWithKey(keyStore, WITNESS_KEY, transcript),
                chain.map { certificate ->
                    encodeBase64(certificate.encoded)
                },
            )
        } finally {
            // Runs after the return value, including the witness signature, has been computed, so
            // every enrollment needs a fresh witness key.
            keyStore.deleteEntry(WITNESS_KEY)
        }
    }

    fun signTranscript(guestId: String, deviceId: String, credentialId: String, transcript: ByteArray): String {
        require(Regex("^g-[A-Za-z0-9_-]{43}$").matches(guestId))
        require(deviceId == "android-guest")
        val value = credentialId.toLongOrNull()
        // Rejects zero, negatives and padded forms: "007" parses to 7, but "7" differs from "007".
        require(value != null && value > 0 && credentialId == value.toString())
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Fails until enroll has created the install key.
        require(keyStore.containsAlias(INSTALL_KEY))
        return signWithKey(keyStore, INSTALL_KEY, transcript)
    }

    private fun createKeyPair(alias: String, challenge: ByteArray?) {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (challenge != null) {
            builder.setAttestationChallenge(challenge)
        }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(builder.build())
            generateKeyPair()
        }
    }

    private fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)

    private fun signWithKey(store: KeyStore, alias: String, transcript: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        val privateKey = store.getKey(alias, null) as PrivateKey
        signature.initSign(privateKey)
        signature.update(transcript)
        return encodeBase64(signature.sign())
    }

    private fun encodePublicKey(store: KeyStore): ByteArray {
        val publicKey = store.getCertificate(INSTALL_KEY).publicKey as ECPublicKey
        val point = publicKey.w
        // Builds the 65-byte uncompressed SEC1 point: 0x04, then X and Y as 32 bytes each.
        return byteArrayOf(0x04) +
            point.affineX.toFixed32() +
            point.affineY.toFixed32()
    }

    // Left-pads the big-endian value to 32 bytes, dropping a leading sign byte.
    private fun BigInteger.toFixed32(): ByteArray {
        val encoded = toByteArray()
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, giving 33 bytes
        // for a full 256-bit coordinate.
        val hasSignByte = encoded.size == 33
        require(encoded.size - (if (hasSignByte) 1 else 0) <= 32)
        // A 31-byte coordinate is copied at offset 1, leaving one leading zero byte.
        return ByteArray(32).also { output ->
            encoded.copyInto(
                destination = output,
                destinationOffset = 32 - (encoded.size - if (hasSignByte) 1 else 0),
                startIndex = if (hasSignByte) 1 else 0,
            )
        }
    }

    private fun encodeBase64(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
