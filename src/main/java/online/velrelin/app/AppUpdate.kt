package online.velrelin.app

import java.io.File
import java.security.MessageDigest
import okhttp3.Request
import org.json.JSONObject

/** The portal's update manifest and the APK it names. Blocking: call from a background thread. */
object AppUpdate {
    private const val MANIFEST_URL = "https://game-portal.example/app/android/update.json"

    /** Null when the portal answers with an error status; network and JSON errors throw. */
    fun fetchManifest(): AppUpdateManifest? {
        val request = Request.Builder().url(MANIFEST_URL).get().build()
        return AppHttpClient.api.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val json = JSONObject(response.body?.string().orEmpty())
            AppUpdateManifest(
                json.getInt("version_code"),
                json.getString("version_name"),
                json.getString("apk_url"),
                json.getString("sha256"),
                if (json.isNull("changelog")) null else json.getString("changelog")
            )
        }
    }

    /** Writes the APK to [out], creating its folder. False when the server answers with an error status. */
    fun downloadApk(url: String, out: File): Boolean {
        val request = Request.Builder().url(url).get().build()
        return AppHttpClient.api.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return false
            out.parentFile?.mkdirs()
            out.outputStream().use { body.byteStream().copyTo(it) }
            true
        }
    }

    /** Case-insensitive comparison with the hex SHA-256 of the file. */
    fun verifySha256(file: File, sha256Hex: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256Hex.trim(), ignoreCase = true)
    }
}
