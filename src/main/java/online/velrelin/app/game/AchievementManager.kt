/*
 * Keeps the set of unlocked achievement ids as a JSON array in the same SharedPreferences file
 * that DailyBonusManager uses, and maps ids to localized Achievement entries from ALL. unlock and
 * isUnlocked both go through load, and unlock writes through save. syncToServer is separate from
 * unlock, so a caller that wants the server to know must call it after a successful unlock,
 * passing the returned id.
 */
package online.velrelin.app.game

import android.content.Context

import org.json.JSONArray

object AchievementManager {
    private const val PREFS = "velrelin_game_progress"
    private const val KEY_ACHIEVEMENTS = "achievements_json"

    fun isUnlocked(context: Context, id: String): Boolean = id in load(context)

    /**
     * Returns null when the id was already stored, so each id is reported once; an id that is not
     * listed in ALL is still saved but also yields null.
     */
    fun unlock(context: Context, id: String): Achievement? {
        val unlocked = load(context).toMutableSet()
        if (!unlocked.add(id)) return null
        save(context, unlocked)
        return ALL.firstOrNull { it.id == id }
    }

    /**
     * The result of postAchievement is ignored, and the OkHttp call blocks the calling thread, so
     * callers should run this off the main thread.
     */
    fun syncToServer(context: Context, username: String, achievementId: String) {
        if (username.isBlank()) return
        GameApiClient.postAchievement(username, achievementId)
    }

    /**
     * Missing or unparsable stored data reads as no achievements, so a later unlock rewrites the
     * key with only the new id.
     */
    private fun load(context: Context): Set<String> {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACHIEVEMENTS, null) ?: return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) add(arr.optString(i))
            }
        }.getOrDefault(emptySet())
    }

    private fun save(context: Context, ids: Set<String>) {
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACHIEVEMENTS, arr.toString())
            .apply()
    }

    private fun achievement(id: String, ruTitle: String, ruText: String, enTitle: String, enText: String): Achievement =
        Achievement(id, GameTexts.pick(ruTitle, enTitle), GameTexts.pick(ruText, enText))

    /**
     * A getter rather than a stored list, so the list and each GameTexts.pick choice are rebuilt
     * on every access.
     */
    val ALL: List<Achievement>
        get() = listOf(
            achievement("first_blood", "Первая миссия", "Сыграй первую игру", "First mission", "Play your first game"),
            achievement("combo_master", "Мастер комбо", "Достигни комбо ×5", "Combo master", "Reach a ×5 combo"),
            achievement("ion_strike", "Ионный удар", "Активируй ИОН-заряд", "Ion strike", "Activate an ION charge"),
            achievement("thousand", "1000 очков", "Набери 1000 очков за игру", "1,000 points", "Score 1,000 points in one game"),
            achievement("ten_thousand", "10 000 очков", "Набери 10000 очков за игру", "10,000 points", "Score 10,000 points in one game"),
            achievement("legend", "Легенда Пандоры", "Достигни уровня 45", "Legend of Pandora", "Reach level 45"),
            achievement("streak_3", "3 дня подряд", "Играй 3 дня подряд", "3 days in a row", "Play 3 days in a row"),
            achievement("bomb_chain", "Цепная реакция", "Взорви 2 бомбы подряд", "Chain reaction", "Detonate 2 bombs in a row"),
        )
}
