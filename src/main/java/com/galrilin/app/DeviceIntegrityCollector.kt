/*
 * Collects one Android risk evaluation for the status report: the app's identity, installer and
 * signing-certificate digests, debug state, the ADB and development settings, build tags and type,
 * root indicators (su binaries on the usual paths, a test-keys build) and hooking indicators
 * (classes or mapped libraries of known hooking frameworks), then derives a risk level from the
 * signals found. A part that cannot be read is recorded in collectionErrors instead of failing the
 * report.
 */
package com.galrilin.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

object DeviceIntegrityCollector {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/vendor/bin/su", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/cache/su", "/data/su", "/dev/su",
    )
    private val hookingClasses = listOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "com.saurik.substrate.MS",
    )
    // Matched against the file names of the libraries mapped into this process.
    private val hookingLibraryMarkers = listOf("frida", "substrate", "xposed", "lspd")

    @JvmStatic
    fun getReport(context: Context): RapidoAndroidRiskSignals {
        val errors = mutableListOf<String>()
        val packageName = context.packageName
        val packageManager = context.packageManager
        val packageInfo = collect(errors, "package_info") { packageInfo(packageManager, packageName) }
        val installer = collect(errors, "installer") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }
        val signatures = packageInfo?.let { info ->
            collect(errors, "signatures") { signingDigests(info) }
        }.orEmpty()
        val appDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val debuggerConnected = Debug.isDebuggerConnected()
        val waitingForDebugger = Debug.waitingForDebugger()
        val adbEnabled = globalFlag(context, Settings.Global.ADB_ENABLED, errors)
        val developmentSettingsEnabled =
            globalFlag(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, errors)
        val buildTags = Build.TAGS.orEmpty()
        val rootIndicators = suPaths.filter { path ->
            collect(errors, "root_path") { File(path).exists() } == true
        }.map { "su_binary:$it" } +
            (if (buildTags.split(',').contains("test-keys")) listOf("test_keys_build") else emptyList())
        val hookingIndicators = hookingIndicators(context, errors)

        val highSignals = listOfNotNull(
            "root_indicators".takeIf { rootIndicators.isNotEmpty() },
            "hooking_indicators".takeIf { hookingIndicators.isNotEmpty() },
            "debugger_connected".takeIf { debuggerConnected },
            "waiting_for_debugger".takeIf { waitingForDebugger },
        )
        val mediumSignals = listOfNotNull(
            "app_debuggable".takeIf { appDebuggable },
            "adb_enabled".takeIf { adbEnabled == true },
            "development_settings_enabled".takeIf { developmentSettingsEnabled == true },
        )
        val riskLevel = when {
            highSignals.isNotEmpty() -> "high"
            mediumSignals.isNotEmpty() -> "medium"
            else -> "low"
        }
        return RapidoAndroidRiskSignals(
            evaluatedAtMs = System.currentTimeMillis(),
            packageName = packageName,
            versionName = packageInfo?.versionName.orEmpty(),
            versionCode = when {
                packageInfo == null -> 0L
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
                else -> @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
            },
            installerPackageName = installer.orEmpty(),
            signatureSha256 = signatures,
            appDebuggable = appDebuggable,
            debuggerConnected = debuggerConnected,
            waitingForDebugger = waitingForDebugger,
            adbEnabled = adbEnabled,
            developmentSettingsEnabled = developmentSettingsEnabled,
            buildTags = buildTags,
            buildType = Build.TYPE.orEmpty(),
            rootIndicators = rootIndicators,
            hookingIndicators = hookingIndicators,
            riskLevel = riskLevel,
            riskSignals = highSignals + mediumSignals,
            collectionErrors = errors.distinct(),
        )
    }

    private fun packageInfo(packageManager: PackageManager, packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }

    // Lowercase hex SHA-256 of each signing certificate; the current signers, or the rotation
    // history when a single signer has rotated its key.
    private fun signingDigests(info: PackageInfo): List<String> {
        val certificates: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = checkNotNull(info.signingInfo) { "no signing info" }
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            checkNotNull(info.signatures) { "no signatures" }
        }
        return certificates.map { certificate ->
            MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    // A setting that the device does not hold reads as null, not as an error.
    private fun globalFlag(context: Context, name: String, errors: MutableList<String>): Boolean? =
        try {
            Settings.Global.getInt(context.contentResolver, name) != 0
        } catch (_: Settings.SettingNotFoundException) {
            null
        } catch (error: Exception) {
            errors.add("$name: ${error.message ?: error.javaClass.simpleName}")
            null
        }

    private fun hookingIndicators(context: Context, errors: MutableList<String>): List<String> {
        val classes = hookingClasses.filter { name ->
            try {
                Class.forName(name, false, context.classLoader)
                true
            } catch (_: ClassNotFoundException) {
                false
            } catch (_: LinkageError) {
                true
            }
        }.map { "class:$it" }
        val libraries = collect(errors, "loaded_libraries") {
            File("/proc/self/maps").readLines()
                .mapNotNull { line -> line.substringAfter('/', "").takeIf { it.isNotEmpty() }?.let { "/$it" } }
                .filter { path ->
                    val fileName = path.substringAfterLast('/').lowercase()
                    hookingLibraryMarkers.any { fileName.contains(it) }
                }
                .distinct()
        }.orEmpty().map { "library:$it" }
        return classes + libraries
    }

    private inline fun <T> collect(errors: MutableList<String>, part: String, read: () -> T): T? =
        try {
            read()
        } catch (error: Exception) {
            errors.add("$part: ${error.message ?: error.javaClass.simpleName}")
            null
        }
}
