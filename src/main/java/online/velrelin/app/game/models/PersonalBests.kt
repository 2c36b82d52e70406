/*
 * Groups a player's best score, best combo and number of games played.
 */
package online.velrelin.app.game.models

data class PersonalBests(
    val bestScore: Int,
    val bestCombo: Int,
    val gamesPlayed: Int
)
