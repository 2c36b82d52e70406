/*
 * Holds one game session's screen, score, combo, timer and move counters, and reports each change
 * to a single optional Listener. The show and start methods set the screen and input flag, then
 * notify. startPlaying refills the board and resets every per-game counter but keeps gameMode, so
 * selectMode can come before it. The gameplay mutators are driven from outside. gameMode decides
 * whether time or moves count down and which one ends the game in isGameOver.
 */
package online.velrelin.app.game

import online.velrelin.app.game.models.LeaderboardEntry
import online.velrelin.app.game.models.PilotProgress
import online.velrelin.app.game.models.ScoreResult

class GameViewModel {

    var screen: GameScreen = GameScreen.SPLASH
        private set

    /**
     * Other code in the module can change this directly, but only the methods here send
     * onInputEnabledChanged.
     */
    var inputEnabled: Boolean = false
        internal set

    val board = GameBoard()

    var score: Int = 0
        private set

    var comboMultiplier: Int = 1
        private set

    var maxCombo: Int = 1
        private set

    /**
     * Counts down only in TIMED mode. In MOVES mode it stays at GAME_DURATION_MS.
     */
    var timeRemainingMs: Int = GAME_DURATION_MS
        private set

    var movesLeft: Int = MOVES_PER_GAME
        private set

    var gameMode: GameMode = GameMode.TIMED
        private set

    /**
     * Applied in addScore. startPlaying resets it to 1f, so a daily multiplier must be applied
     * after each start.
     */
    var scoreMultiplierActive: Float = 1f
        private set

    /**
     * Two cells, each a pair of ints, or null when no hint is shown.
     */
    private var hintCells: Pair<Pair<Int, Int>, Pair<Int, Int>>? = null

    /**
     * These profile and leaderboard fields are set directly by other code, and no listener event
     * fires when they change.
     */
    var pilotName: String = ""
    var serverName: String? = null
    var pilotProgress: PilotProgress? = null
    var seasonRank: Int? = null
    var playerRank: Int? = null
    var season: String = ""
    var seasonLabel: String = ""
    var leaderboard: List<LeaderboardEntry> = emptyList()
    var lastScoreResult: ScoreResult? = null

    /**
     * When null, every change is still stored but reported to no one.
     */
    var listener: Listener? = null

    interface Listener {
        fun onScreenChanged(screen: GameScreen)
        fun onScoreChanged(score: Int)
        fun onComboMultiplierChanged(multiplier: Int)
        fun onTimeChanged(remainingMs: Int)
        fun onMovesChanged(movesLeft: Int)
        fun onGameModeChanged(mode: GameMode)
        fun onHintChanged(cells: Pair<Pair<Int, Int>, Pair<Int, Int>>?)
        fun onInputEnabledChanged(enabled: Boolean)
        fun onTimeBonusGranted(bonusMs: Int)
    }

    fun showSplash() {
        screen = GameScreen.SPLASH
        inputEnabled = false
        notifyScreen()
        notifyInput()
    }

    fun showModeSelect() {
        screen = GameScreen.MODE_SELECT
        inputEnabled = false
        notifyScreen()
        notifyInput()
    }

    fun selectMode(mode: GameMode) {
        gameMode = mode
        listener?.onGameModeChanged(mode)
    }

    /**
     * All state is reset before any callback fires, so each listener call already sees the full
     * new game state.
     */
    fun startPlaying() {
        board.fillInitial()
        score = 0
        comboMultiplier = 1
        maxCombo = 1
        timeRemainingMs = GAME_DURATION_MS
        movesLeft = MOVES_PER_GAME
        scoreMultiplierActive = 1f
        hintCells = null
        screen = GameScreen.PLAYING
        inputEnabled = true
        notifyScreen()
        notifyScore()
        notifyCombo()
        notifyTime()
        notifyMoves()
        notifyHint()
        notifyInput()
    }

    /**
     * Sends no notification and does not rescale the current score; only later addScore calls are
     * affected.
     */
    fun applyDailyScoreMultiplier(multiplier: Float) {
        scoreMultiplierActive = multiplier
    }

    fun showGameOver() {
        screen = GameScreen.GAME_OVER
        inputEnabled = false
        clearHint()
        notifyScreen()
        notifyInput()
    }

    /**
     * Zero or negative points are ignored. The product is truncated: 15 points at 1.5f adds 22,
     * not 22.5. A small multiplier can make this add nothing, for example 10 × 0.05 = 0.5, which
     * becomes 0.
     */
    fun addScore(points: Int) {
        if (points <= 0) return
        val multiplied = (points * scoreMultiplierActive).toInt()
        score += multiplied
        listener?.onScoreChanged(score)
    }

    /**
     * maxCombo only grows within a game; startPlaying sets it back to 1.
     */
    fun bumpCombo() {
        comboMultiplier += 1
        if (comboMultiplier > maxCombo) maxCombo = comboMultiplier
        listener?.onComboMultiplierChanged(comboMultiplier)
    }

    fun resetCombo() {
        comboMultiplier = 1
        listener?.onComboMultiplierChanged(comboMultiplier)
    }

    fun consumeMove() {
        if (gameMode != GameMode.MOVES) return
        // Clamped at 0, which makes isGameOver true in MOVES mode.
        movesLeft = (movesLeft - 1).coerceAtLeast(0)
        listener?.onMovesChanged(movesLeft)
    }

    fun tickTimer(deltaMs: Int) {
        if (gameMode != GameMode.TIMED) return
        timeRemainingMs = (timeRemainingMs - deltaMs).coerceAtLeast(0)
        listener?.onTimeChanged(timeRemainingMs)
    }

    /**
     * Example: a run of 4 with combo 3 gives 1500 + 2 × 400 = 2300 ms. A combo of 0 or 1 adds
     * nothing. The total is capped at MAX_TIME_MS, but the uncapped bonus is still returned and
     * reported.
     */
    fun grantTimeForMatch(longestRun: Int, comboMult: Int): Int {
        if (gameMode != GameMode.TIMED) return 0
        val bonus = when {
            longestRun >= 5 -> 2500
            longestRun == 4 -> 1500
            else -> 1000
        } + (comboMult - 1).coerceAtLeast(0) * 400
        timeRemainingMs = (timeRemainingMs + bonus).coerceAtMost(MAX_TIME_MS)
        listener?.onTimeChanged(timeRemainingMs)
        listener?.onTimeBonusGranted(bonus)
        return bonus
    }

    fun setHint(cells: Pair<Pair<Int, Int>, Pair<Int, Int>>?) {
        hintCells = cells
        listener?.onHintChanged(cells)
    }

    fun clearHint() {
        setHint(null)
    }

    fun getHintCells() = hintCells

    /**
     * Only the active mode's counter matters. In TIMED mode movesLeft is ignored, and in MOVES
     * mode time is ignored.
     */
    val isGameOver: Boolean
        get() = when (gameMode) {
            GameMode.TIMED -> timeRemainingMs <= 0
            GameMode.MOVES -> movesLeft <= 0
        }

    /**
     * In TIMED mode movesLeft never changes after startPlaying, so this returns 0.
     */
    fun movesUsed(): Int = MOVES_PER_GAME - movesLeft

    private fun notifyScreen() = listener?.onScreenChanged(screen)
    private fun notifyScore() = listener?.onScoreChanged(score)
    private fun notifyCombo() = listener?.onComboMultiplierChanged(comboMultiplier)
    private fun notifyTime() = listener?.onTimeChanged(timeRemainingMs)
    private fun notifyMoves() = listener?.onMovesChanged(movesLeft)
    private fun notifyHint() = listener?.onHintChanged(hintCells)
    private fun notifyInput() = listener?.onInputEnabledChanged(inputEnabled)

    /**
     * Durations are in milliseconds. MAX_TIME_MS caps the remaining time after bonuses, above the
     * 60-second starting time.
     */
    companion object {
        const val GAME_DURATION_MS = 60_000
        const val MOVES_PER_GAME = 30
        const val MAX_TIME_MS = 95_000
        const val CRITICAL_TIME_MS = 10_000
        const val HINT_DELAY_MS = 5_000L
        const val SPLASH_DURATION_MS = 2200
    }
}
