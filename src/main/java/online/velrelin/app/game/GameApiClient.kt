/*
 * Blocking OkHttp client for the game server: it posts scores and achievements and fetches pilot
 * progress and the seasonal leaderboard. Each call turns a non-2xx status, an "ok" field that is
 * not true, or any thrown I/O or JSON error into null or false. Progress parsing fills absent
 * server fields from GameProgression, so the returned PilotProgress is always complete. Seasons
 * are year-month strings from currentSeason, used when the caller or the server gives none.
 */
package online.velrelin.app.game

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.YearMonth
import java.time.format.DateTimeFormatter

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import online.velrelin.app.AppHttpClient
import online.velrelin.app.game.models.DailyMission
import online.velrelin.app.game.models.LeaderboardEntry
import online.velrelin.app.game.models.LeaderboardResponse
import online.velrelin.app.game.models.PersonalBests
import online.velrelin.app.game.models.PilotProgress
import online.velrelin.app.game.models.ScoreRequest
import online.velrelin.app.game.models.ScoreResult

import org.json.JSONArray
import org.json.JSONObject

object GameApiClient : GameApiService {
    /**
     * Both the base URL and the HTTP client are getters, read again on every request.
     */
    private val baseUrl: String
        get() = "https://game-server.example"
    private val http: OkHttpClient
        get() = AppHttpClient.api
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Formats the device's local year and month as a four-digit year, a dash and a two-digit
     * month.
     */
    fun currentSeason(): String = YearMonth.now()
        .format(DateTimeFormatter.ofPattern("yyyy-MM"))

    override fun postScore(body: ScoreRequest): ScoreResult? {
        val request = Request.Builder()
            .url("$baseUrl/api/game/score")
            .post(body.toJson().toString().toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .build()
        return runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                parseScoreResult(JSONObject(resp.body?.string().orEmpty()))
            }
        }.getOrNull()
    }

    override fun fetchProgress(username: String): PilotProgress? {
        // Form-encoded, so spaces become '+' and reserved characters are percent-escaped.
        val encoded = URLEncoder.encode(username, StandardCharsets.UTF_8.name())
        val request = Request.Builder()
            .url("$baseUrl/api/game/progress?username=$encoded")
            .get()
            .header("Accept", "application/json")
            .build()
        return runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val j = JSONObject(resp.body?.string().orEmpty())
                if (!j.optBoolean("ok", false)) return null
                parseProgress(j)
            }
        }.getOrNull()
    }

    override fun getLeaderboard(limit: Int, season: String?, mode: String): LeaderboardResponse? {
        // A null season asks for the current local month.
        val targetSeason = season ?: currentSeason()
        val request = Request.Builder()
            .url("$baseUrl/api/game/leaderboard?limit=$limit&season=$targetSeason&mode=$mode")
            .get()
            .header("Accept", "application/json")
            .build()
        return runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val root = JSONObject(resp.body?.string().orEmpty())
                if (!root.optBoolean("ok", false)) return null
                val arr = root.optJSONArray("data") ?: JSONArray()
                val entries = ArrayList<LeaderboardEntry>(arr.length())
                for (i in 0 until arr.length()) {
                    // Non-object elements are skipped, but the fallback rank still counts them,
                    // since it is the array index plus one.
                    val o = arr.optJSONObject(i) ?: continue
                    entries.add(
                        LeaderboardEntry(
                            rank = o.optInt("rank", i + 1),
                            username = o.optString("username", ""),
                            score = o.optInt("score", 0),
                            playedAt = o.optString("played_at", null)?.takeIf { it.isNotEmpty() },
                        )
                    )
                }
                // ok is set to true here because a false "ok" already returned null above.
                LeaderboardResponse(
                    ok = true,
                    season = root.optString("season", targetSeason),
                    seasonLabel = root.optString("season_label", targetSeason),
                    data = entries,
                )
            }
        }.getOrNull()
    }

    /**
     * True only when the status is 2xx and the body has "ok" true; network or parse errors give
     * false instead of throwing.
     */
    override fun postAchievement(username: String, achievementId: String): Boolean {
        val body = JSONObject().apply {
            put("username", username)
            put("achievement", achievementId)
        }
        val request = Request.Builder()
            .url("$baseUrl/api/game/pilot/achievement")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .build()
        return runCatching {
            http.newCall(request).execute().use { resp ->
                resp.isSuccessful && JSONObject(resp.body?.string().orEmpty()).optBoolean("ok", false)
            }
        }.getOrDefault(false)
    }

    private fun parseScoreResult(j: JSONObject): ScoreResult? {
        if (!j.optBoolean("ok", false)) return null
        val progress = parseProgress(j) ?: return null
        return ScoreResult(
            ok = true,
            rank = j.optInt("rank", -1).takeIf { it > 0 },
            seasonRank = j.optInt("season_rank", -1).takeIf { it > 0 },
            season = j.optString("season", currentSeason()),
            xpGained = j.optInt("xp_gained", 0),
            progress = progress,
            dailyJustCompleted = j.optBoolean("daily_just_completed", false),
            newBestScore = j.optBoolean("new_best_score", false),
            newBestCombo = j.optBoolean("new_best_combo", false),
            scoreAccepted = j.optBoolean("score_accepted", true),
            rejectReason = j.optString("reject_reason", null)?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Server values take priority, and each missing one is derived from total_xp.
     */
    private fun parseProgress(j: JSONObject): PilotProgress {
        val totalXp = j.optInt("total_xp", 0)
        // Clamped so that a missing total_xp or a level of zero or less still gives level 1.
        val currentLevel = j.optInt("level", GameProgression.levelFromTotalXp(totalXp)).coerceAtLeast(1)
        // Zero is a valid value here, so only the -1 default triggers the fallback to the first
        // element of progressInCurrentLevel.
        val xpIntoLevel = j.optInt("xp_into_level", -1).let { v ->
            if (v >= 0) v else GameProgression.progressInCurrentLevel(totalXp).first
        }
        // Unlike xp_into_level, a zero here also falls back, to the second element of
        // progressInCurrentLevel.
        val xpForNextLevel = j.optInt("xp_for_next_level", -1).let { v ->
            if (v > 0) v else GameProgression.progressInCurrentLevel(totalXp).second
        }
        return PilotProgress(
            totalXp = totalXp,
            level = currentLevel,
            xpIntoLevel = xpIntoLevel,
            xpForNextLevel = xpForNextLevel,
            levelTitle = j.optString("level_title", GameProgression.levelTitle(currentLevel)),
            bests = PersonalBests(
                bestScore = j.optInt("best_score", 0),
                bestCombo = j.optInt("best_combo", 0),
                gamesPlayed = j.optInt("games_played", 0),
            ),
            dailyMission = j.optJSONObject("daily_mission")?.let(::parseDaily) ?: if (j.has("daily_type")) parseDaily(j, "daily_") else null,
            streakDays = j.optInt("streak_days", 0),
        )
    }

    /**
     * Absent fields become "", 0 or false. [prefix] is "daily_" when the fields sit flat in the
     * progress object.
     */
    private fun parseDaily(j: JSONObject, prefix: String = "") = DailyMission(
        type = j.optString("${prefix}type"),
        target = j.optInt("${prefix}target"),
        progress = j.optInt("${prefix}progress"),
        completed = j.optBoolean("${prefix}completed"),
        description = j.optString("${prefix}description"),
    )
}
