/*
 * Turns a score submission into a JSON object that always holds username, score, combo_max and
 * game_mode, and adds each optional key only when its value passes the check beside it.
 */
package online.velrelin.app.game.models

import org.json.JSONObject

/**
 * スコア送信用のリクエスト。
 */
data class ScoreRequest(
    val username: String,
    val score: Int,
    val comboMax: Int,
    val server: String? = null,
    val gameMode: String = "timed",
    val movesUsed: Int? = null,
    val appVersion: String? = null,
    val versionCode: Int? = null
) {
    // 任意項目は null・空白・0 以下なら送らない
    fun toJson(): JSONObject = JSONObject().apply {
        put("username",  username)
        put("score",     score)
        put("combo_max", comboMax)
        put("game_mode", gameMode)
        if (!server.isNullOrBlank()) put("server", server)
        // Only a null check applies here, so a movesUsed of 0 or below is still sent.
        if (movesUsed != null) put("moves_used", movesUsed)
        if (!appVersion.isNullOrBlank()) put("app_version", appVersion)
        if (versionCode != null && versionCode > 0) put("version_code", versionCode)
    }
}
