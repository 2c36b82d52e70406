/*
 * Game modes with their API strings; fromApi matches case-insensitively and turns null or unknown
 * input into TIMED.
 */
package online.velrelin.app.game

enum class GameMode(val apiValue: String) {
    TIMED("timed"),
    MOVES("moves"),
    ;

    companion object {
        fun fromApi(value: String?): GameMode =
            entries.find { it.apiValue == value?.lowercase() } ?: TIMED
    }
}
