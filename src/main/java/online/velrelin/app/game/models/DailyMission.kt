/*
 * Holds one daily mission's target, current progress and completion flag.
 */
package online.velrelin.app.game.models

data class DailyMission(
    val type: String,
    val target: Int,
    val progress: Int,
    val completed: Boolean,
    val description: String
)
