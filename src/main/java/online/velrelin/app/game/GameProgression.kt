package online.velrelin.app.game

/**
 * Прогрессия игрока: уровни, XP, титулы.
 * Кривая уровней: каждый следующий уровень требует больше XP.
 */
object GameProgression {

    /** Максимальный игровой уровень. */
    const val MAX_LEVEL = 50

    /**
     * XP, необходимый для перехода с уровня [level] на следующий.
     */
    fun xpRequiredToAdvanceFrom(level: Int): Int =
        (100 + (level - 1) * 75).coerceAtLeast(50)

    /**
     * Уровень игрока по суммарному XP.
     */
    fun levelFromTotalXp(totalXp: Int): Int {
        // Negative XP counts as 0 for the level.
        var remaining = totalXp.coerceAtLeast(0)
        var level = 1
        // Costs are 100, 175, 250… (75 more per level). Example: 300 XP pays 100 and 175, giving
        // level 3 with 25 left. Leveling stops at MAX_LEVEL.
        while (level < MAX_LEVEL && remaining >= xpRequiredToAdvanceFrom(level)) {
            remaining -= xpRequiredToAdvanceFrom(level)
            level++
        }
        return level
    }

    /**
     * (набрано XP в текущем уровне, XP, нужный до следующего уровня).
     */
    fun progressInCurrentLevel(totalXp: Int): Pair<Int, Int> {
        val level = levelFromTotalXp(totalXp)
        var levelStartXp = 0
        // XP spent to reach the current level. For level 3 that is 100 + 175 = 275.
        for (lv in 1 until level) {
            levelStartXp += xpRequiredToAdvanceFrom(lv)
        }
        val need = xpRequiredToAdvanceFrom(level)
        // Example: 300 XP gives (25, 250). At MAX_LEVEL, into can exceed need. Negative totalXp
        // gives a negative into.
        val into = totalXp - levelStartXp
        return into to need
    }

    /**
     * Награда XP за забег.
     */
    fun computeXpGain(score: Int, comboMax: Int, dailyJustCompleted: Boolean): Int {
        // Integer division. Example: score 1000, combo 5, no daily gives 40 + 75 = 115.
        val scoreXp = score / 25
        val comboXp = comboMax * 15
        val dailyBonus = if (dailyJustCompleted) 50 else 0
        // Every run yields between 10 and 500 XP.
        return (scoreXp + comboXp + dailyBonus).coerceIn(10, 500)
    }

    /**
     * Титул уровня.
     */
    fun levelTitle(level: Int): String = when {
        // Thresholds are checked from highest down, so the order matters.
        level >= 45 -> "Легенда Пандоры"
        level >= 35 -> "Мастер кластера"
        level >= 25 -> "Ветеран патруля"
        level >= 15 -> "Штурман рудников"
        level >= 8 -> "Добытчик"
        level >= 4 -> "Стажёр"
        else -> "Новичок"
    }
}
