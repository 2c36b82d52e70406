/*
 * Contract for the game server calls, where null or false means failure. A leaderboard call with
 * no arguments asks for ten timed-mode entries, and a null season leaves the choice to the
 * implementation.
 */
package online.velrelin.app.game

import online.velrelin.app.game.models.LeaderboardResponse
import online.velrelin.app.game.models.PilotProgress
import online.velrelin.app.game.models.ScoreRequest
import online.velrelin.app.game.models.ScoreResult

interface GameApiService {
    fun postScore(body: ScoreRequest): ScoreResult?
    fun fetchProgress(username: String): PilotProgress?
    fun getLeaderboard(limit: Int = 10, season: String? = null, mode: String = "timed"): LeaderboardResponse?
    fun postAchievement(username: String, achievementId: String): Boolean
}
