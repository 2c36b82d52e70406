/*
 * Keeps one leaderboard snapshot in SharedPreferences as a JSON string, along with its season,
 * mode, label and save time. Each save overwrites the previous snapshot. load returns the snapshot
 * only when both season and mode match the request, and null on any missing key or unparsable
 * JSON. isStale compares the stored save time with the current clock against a five-minute limit.
 */
package online.velrelin.app.game

import android.content.Context
import online.velrelin.app.game.models.LeaderboardEntry
import org.json.JSONArray
import org.json.JSONObject

/** Кэш последнего загруженного лидерборда (устаревает через 5 минут). */
object GameLeaderboardCache {

    private const val PREFS = "velrelin_game_progress"
    private const val KEY_JSON = "cached_leaderboard_json"
    private const val KEY_AT = "cached_leaderboard_time"
    private const val KEY_SEASON = "cached_leaderboard_season"
    private const val KEY_MODE = "cached_leaderboard_mode"
    /**
     * 5 * 60 * 1000 = 300000 ms; the L suffix keeps the arithmetic in Long.
     */
    private const val TTL_MS = 5 * 60 * 1000L

    data class CachedLeaderboard(
        val season: String,
        val seasonLabel: String,
        val mode: String,
        val data: List<LeaderboardEntry>,
        val cachedAt: Long,
    )

    fun save(
        context: Context,
        season: String,
        seasonLabel: String,
        mode: String,
        data: List<LeaderboardEntry>,
    ) {
        /**
         * Each entry is written under the keys rank, username, score and played_at, which load
         * reads back.
         */
        val array = JSONArray()
        data.forEach { entry ->
            array.put(
                JSONObject().apply {
                    put("rank", entry.rank)
                    put("username", entry.username)
                    put("score", entry.score)
                    put("played_at", entry.playedAt)
                },
            )
        }
        val now = System.currentTimeMillis()
        /**
         * The label key is a literal here and in load, so both must change together. apply updates
         * the in-memory values at once and writes to disk in the background.
         */
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, array.toString())
            .putLong(KEY_AT, now)
            .putString(KEY_MODE, mode)
            .putString(KEY_SEASON, season)
            .putString("cached_leaderboard_label", seasonLabel)
            .apply()
    }

    fun load(
        context: Context,
        season: String,
        mode: String,
    ): CachedLeaderboard? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedSeason = prefs.getString(KEY_SEASON, null) ?: return null
        val cachedMode = prefs.getString(KEY_MODE, null) ?: return null
        // A mismatch in either value misses, so switching from timed to moves ignores even a fresh
        // snapshot.
        if (cachedSeason != season || cachedMode != mode) return null
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        // A missing time reads as 0, which isStale always reports as stale.
        val cachedAt = prefs.getLong(KEY_AT, 0L)
        // Malformed JSON makes JSONArray throw, and runCatching turns that into a null result.
        return runCatching {
            val jsonArray = JSONArray(raw)
            // Elements that are not objects are dropped. A missing rank falls back to position +
            // 1, so the third element gets 3.
            val entries = (0 until jsonArray.length()).mapNotNull { index ->
                val obj = jsonArray.optJSONObject(index) ?: return@mapNotNull null
                LeaderboardEntry(
                    rank = obj.optInt("rank", index + 1),
                    username = obj.optString("username", ""),
                    score = obj.optInt("score", 0),
                    playedAt = obj.optString("played_at", null)?.ifEmpty { null },
                )
            }
            CachedLeaderboard(
                season = cachedSeason,
                seasonLabel = prefs.getString("cached_leaderboard_label", cachedSeason) ?: cachedSeason,
                mode = cachedMode,
                data = entries,
                cachedAt = cachedAt,
            )
        }.getOrNull()
    }

    /**
     * The comparison is strictly greater, so a snapshot exactly 300000 ms old still counts as
     * fresh.
     */
    fun isStale(cachedAt: Long): Boolean = System.currentTimeMillis() - cachedAt > TTL_MS
}
