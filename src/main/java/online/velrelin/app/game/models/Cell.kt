package online.velrelin.app.game.models

/**
 * Клетка поля.
 * [type]         — индекс типа фишки.
 * [bonusType]    — бонус, наложенный на фишку (NONE у обычной фишки).
 * [underlyingType] — исходный тип до превращения в бонус.
 * [isMatched]    — отмечена как часть совпадения.
 * [isSelected]   — выбрана игроком.
 */
data class Cell(
    val row: Int,
    val col: Int,
    var type: Int,
    var bonusType: BonusType = BonusType.NONE,
    var underlyingType: Int = 0,
    var isSelected: Boolean = false,
    var isMatched: Boolean = false
) {
    val hasBonus get() = bonusType.isActive

    /**
     * Copies piece kind and bonus together but keeps row, col, isSelected and isMatched, which
     * belong to this board position.
     */
    fun copyTypeFrom(other: Cell) {
        type = other.type
        bonusType = other.bonusType
        underlyingType = other.underlyingType
    }

    /**
     * Also resets underlyingType to 0, the same as a freshly built normal cell.
     */
    fun clearBonus() {
        bonusType = BonusType.NONE
        underlyingType = 0
    }
}
