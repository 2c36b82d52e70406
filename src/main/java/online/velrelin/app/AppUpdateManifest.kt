/*
 * Holds one update descriptor: target version, APK location, expected SHA-256 hex and an optional
 * changelog.
 */
package online.velrelin.app

data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256Hex: String,
    val changelog: String? = null
)
