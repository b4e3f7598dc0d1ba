/*
 * Data record of one Android risk evaluation: app identity, signing digests, debug, ADB and build
 * state, root and hooking indicators, the derived risk level and signals, and any collection
 * errors.
 */
package com.galrilin.app

data class RapidoAndroidRiskSignals(
    val schemaVersion: Int = 1,
    val evaluatedAtMs: Long,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val installerPackageName: String,
    val signatureSha256: List<String>,
    val appDebuggable: Boolean,
    val debuggerConnected: Boolean,
    val waitingForDebugger: Boolean,
    val adbEnabled: Boolean?,
    val developmentSettingsEnabled: Boolean?,
    val buildTags: String,
    val buildType: String,
    val rootIndicators: List<String>,
    val hookingIndicators: List<String>,
    val riskLevel: String,
    val riskSignals: List<String>,
    val collectionErrors: List<String>,
)
