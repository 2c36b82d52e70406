package online.velrelin.app.game.models

enum class BonusType {
    NONE,
    ROCKET_H,    // Cohete horizontal
    ROCKET_V,    // Cohete vertical
    BOMB,        // Bomba
    ION;

    /**
     * Every value except NONE counts as active, so new bonus kinds need no change here.
     */
    val isActive get() = this != NONE
}
