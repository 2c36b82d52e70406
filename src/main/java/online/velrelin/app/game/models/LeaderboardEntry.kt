/*
 * One ranked leaderboard row with username, score and a nullable play time.
 */
package online.velrelin.app.game.models

data class LeaderboardEntry(
    val rank: Int,
    val username: String,
    val score: Int,
    val playedAt: String?
)
