package online.velrelin.app.game

/**
 * Экраны единого флоу: splash → режим → игра → итоги.
 */
enum class GameScreen {
    /**
     * Entries follow the flow order: splash, mode choice, play, results.
     */
    SPLASH,
    MODE_SELECT,
    PLAYING,
    GAME_OVER
}
