/*
 * Keeps one local copy of the pilot's progress as a single JSON string in private
 * SharedPreferences, written by save and read back by load. Only raw counters and mission fields
 * are stored. The within-level XP figures and the level title are recomputed from total XP through
 * GameProgression on load. load returns null when nothing was saved or the stored text cannot be
 * rebuilt.
 */
package online.velrelin.app.game

import android.content.Context

import online.velrelin.app.game.models.DailyMission
import online.velrelin.app.game.models.PersonalBests
import online.velrelin.app.game.models.PilotProgress

import org.json.JSONObject

/**
 * Локальный снимок прогресса в SharedPreferences.
 */
object GameProgressCache {
    private const val PREFS = "velrelin_game_progress"
    /**
     * The whole snapshot lives under this one key, so each save replaces the previous one
     * entirely.
     */
    private const val KEY_JSON = "progress_json_v1"

    fun save(context: Context, progress: PilotProgress) {
        val json = JSONObject().apply {
            put("total_xp", progress.totalXp)
            put("level", progress.level)
            put("best_score", progress.bests.bestScore)
            put("best_combo", progress.bests.bestCombo)
            put("games_played", progress.bests.gamesPlayed)
            put("streak_days", progress.streakDays)
            // Mission keys are written only when a mission exists; load uses the presence of
            // daily_type to decide whether to rebuild one.
            progress.dailyMission?.let { m ->
                put("daily_type", m.type)
                put("daily_target", m.target)
                put("daily_progress", m.progress)
                put("daily_done", m.completed)
                put("daily_desc", m.description)
            }
        }
        // The application context avoids holding an activity, and apply() queues the write without
        // waiting for it to reach disk.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_JSON, json.toString()).apply()
    }

    fun load(context: Context): PilotProgress? {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null) ?: return null
        // Any parse or construction exception becomes null instead of propagating to the caller.
        return runCatching {
            val json = JSONObject(raw)
            val totalXp = json.optInt("total_xp", 0)
            // The stored level is used when present; it is derived from total XP only when the key
            // is missing.
            val level = json.optInt("level", GameProgression.levelFromTotalXp(totalXp))
            // Worked example: total_xp 250 clears level 1 (100 XP) and leaves 150, which is short
            // of the 175 needed at level 2, so into is 150 and req is 175.
            val (into, req) = GameProgression.progressInCurrentLevel(totalXp)
            val mission = if (json.has("daily_type")) {
                DailyMission(
                    type = json.optString("daily_type"),
                    target = json.optInt("daily_target"),
                    progress = json.optInt("daily_progress"),
                    completed = json.optBoolean("daily_done"),
                    description = json.optString("daily_desc"),
                )
            } else null
            // Missing best-score, best-combo and games-played keys read as 0 through optInt.
            PilotProgress(
                totalXp = totalXp,
                level = level,
                xpIntoLevel = into,
                xpForNextLevel = req,
                levelTitle = GameProgression.levelTitle(level),
                bests = PersonalBests(
                    json.optInt("best_score"),
                    json.optInt("best_combo"),
                    json.optInt("games_played"),
                ),
                dailyMission = mission,
                streakDays = json.optInt("streak_days", 0),
            )
        }.getOrNull()
    }
}
