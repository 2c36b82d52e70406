/*
 * Bundles total XP, level state, personal bests and an optional daily mission; streakDays defaults
 * to zero.
 */
package online.velrelin.app.game.models

data class PilotProgress(
    val totalXp: Int,
    val level: Int,
    val xpIntoLevel: Int,
    val xpForNextLevel: Int,
    val levelTitle: String,
    val bests: PersonalBests,
    val dailyMission: DailyMission?,
    val streakDays: Int = 0
)
