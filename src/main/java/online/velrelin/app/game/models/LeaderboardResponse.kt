/*
 * Wraps a leaderboard result: success flag, season fields and ranked entries.
 */
package online.velrelin.app.game.models

data class LeaderboardResponse(
    val ok: Boolean,
    val season: String,
    val seasonLabel: String,
    val data: List<LeaderboardEntry>
)
