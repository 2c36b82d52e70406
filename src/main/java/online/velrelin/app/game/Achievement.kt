package online.velrelin.app.game

/** One achievement of [AchievementManager.ALL]; title and description are already localised. */
data class Achievement(val id: String, val title: String, val description: String)
