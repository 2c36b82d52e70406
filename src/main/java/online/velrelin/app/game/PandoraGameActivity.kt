/*
 * Runs a match-three game screen: a splash, a choice between a timed round and a limited-moves
 * round, board play, and a game-over view with a leaderboard. Board touches arrive through the
 * board view's listener. Board changes, cache reads and server calls run on one background thread,
 * and their results come back through the main-looper handler to animate the board and update the
 * view model, whose listener redraws the HUD. A swap or bonus tap locks input with processingMove
 * and the view model's inputEnabled until the chain of matches and gravity falls ends in
 * finishMoveProcessing or endGame. At game end the score is posted, the leaderboard is loaded from
 * cache or server, and GameOverFragment is shown.
 */
package online.velrelin.app.game

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.updatePadding
import online.velrelin.app.BuildConfig
import online.velrelin.app.R
import online.velrelin.app.StgDialogs
import online.velrelin.app.databinding.ActivityPandoraGameBinding
import online.velrelin.app.game.models.BonusType
import online.velrelin.app.game.models.LeaderboardResponse
import online.velrelin.app.game.models.ScoreRequest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PandoraGameActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPandoraGameBinding
    /**
     * Built directly as a field, so each activity instance gets its own view model. After
     * recreation, onCreate starts play on this new instance. GameOverFragment-side code reaches it
     * through viewModelForUi.
     */
    private val viewModel = GameViewModel()
    /**
     * Executor work posts its UI updates here. stopTimer and cancelHintTimer remove their
     * runnables from this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread. Work handed to it after onDestroy's shutdownNow, from callbacks and animation
     * ends that still run, is dropped like the queued work.
     */
    private val gameExecutor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy(),
    )

    /**
     * The self-reposting clock loop. It is kept so stopTimer can remove its pending post, and it
     * is null when no timed loop is scheduled.
     */
    private var timerRunnable: Runnable? = null
    /**
     * The pending idle-hint runnable. It is kept so cancelHintTimer can remove it before it fires.
     */
    private var hintRunnable: Runnable? = null
    /**
     * Non-null only while the critical-time pulse runs. startTimerPulse uses it to avoid starting
     * a second animator.
     */
    private var timerPulseAnimator: ObjectAnimator? = null
    /**
     * Wall-clock time of the previous tick. Elapsed time is the difference between ticks: ticks at
     * 1000 and 1053 give 53 ms passed to tickTimer.
     */
    private var lastTickMs = 0L
    /**
     * True from the start of a swap or bonus tap until finishMoveProcessing. The board listener,
     * handleBonusTap and the hint runnable all refuse to act while it is set.
     */
    private var processingMove = false
    private var ionActivatedThisGame = false
    /**
     * The first cell of the last plain swap. Only the first processMatchesChain call of that swap
     * receives it; cascade waves pass null.
     */
    private var lastSwapPivot: Pair<Int, Int>? = null
    /**
     * Counts bomb taps in a row. A tap on any other bonus type resets it to 0, and plain swaps
     * leave it unchanged. Reaching 2 unlocks bomb_chain.
     */
    private var consecutiveBombs = 0
    /**
     * Limits the daily bonus dialog to at most one showing per activity instance.
     */
    private var dailyBonusShown = false

    companion object {
        /**
         * Fragment tag that lets showGameOverWithFade add the game-over fragment only once and
         * lets restartGame find and remove it.
         */
        private const val TAG_GAME_OVER = "game_over"
    }

    /**
     * Names are first set synchronously from GameUserSession, then refreshed on the game thread.
     * Cached progress is drawn before the server fetch returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPandoraGameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindowInsets()
        viewModel.pilotName = GameUserSession.cachedOrFallback(this)
        viewModel.serverName = GameUserSession.resolveServerName(this)
        refreshPilotNameFromChat()
        setupHud()
        setupBoard()
        // The listener is attached before any startPlaying call, so the HUD hears the callbacks a
        // new round produces.
        setupViewModelListener()
        setupBackPress()
        setupButtons()
        setupModeSelect()

        loadPilotProgress()

        // A null bundle means a fresh launch, which shows the splash. A recreated activity skips
        // the splash and mode pick and starts play at once.
        if (savedInstanceState == null) {
            showSplashThenModeSelect()
        } else {
            binding.gameSplashOverlay.visibility = View.GONE
            binding.gameModeOverlay.visibility = View.GONE
            binding.gamePlayContainer.visibility = View.VISIBLE
            viewModel.startPlaying()
            binding.gameBoardView.setBoard(viewModel.board)
            startGameLoop()
            scheduleHintTimer()
        }
    }

    private fun setupWindowInsets() {
        // With decor fitting off, content draws behind the system bars. The listener pads gameRoot
        // by the bar insets so the HUD stays clear of them. Returning insets unconsumed lets
        // children still see them. requestApplyInsets asks for a first dispatch so the padding is
        // applied now.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(binding.gameRoot) { view, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = sysBars.top, bottom = sysBars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(binding.gameRoot)
    }

    /**
     * Resolves the username and server name on the game thread and applies them on the main
     * thread. The isDestroyed check drops the result if the activity has already gone.
     */
    private fun refreshPilotNameFromChat() {
        gameExecutor.execute {
            val name = GameUserSession.resolveUsername(applicationContext)
            val server = GameUserSession.resolveServerName(applicationContext)
            mainHandler.post {
                if (isDestroyed) return@post
                viewModel.pilotName = name
                viewModel.serverName = server
            }
        }
    }

    /**
     * Shows cached progress at once, then fetches from the server. A null fetch result keeps
     * whatever is shown. A non-null result replaces the view model value, is written back to the
     * cache, and redraws the HUD.
     */
    private fun loadPilotProgress() {
        GameProgressCache.load(this)?.let { cached ->
            viewModel.pilotProgress = cached
            updateProgressHud()
        }
        gameExecutor.execute {
            val name = GameUserSession.resolveUsername(applicationContext)
            val progress = GameApiClient.fetchProgress(name)
            mainHandler.post {
                if (isDestroyed) return@post
                if (progress != null) {
                    viewModel.pilotProgress = progress
                    GameProgressCache.save(this, progress)
                    updateProgressHud()
                }
            }
        }
    }

    /**
     * With no progress, both the level and daily lines are hidden. Otherwise the daily line has
     * three cases: no mission, mission completed, or a description with progress over target.
     */
    private fun updateProgressHud() {
        val p = viewModel.pilotProgress
        if (p == null) {
            binding.gameHudLevel.visibility = View.GONE
            binding.gameHudDaily.visibility = View.GONE
            return
        }
        binding.gameHudLevel.visibility = View.VISIBLE
        binding.gameHudLevel.text = getString(R.string.game_hud_level, p.level, p.levelTitle)
        binding.gameHudDaily.visibility = View.VISIBLE
        val daily = p.dailyMission
        when {
            daily == null -> binding.gameHudDaily.text = getString(R.string.game_hud_daily_none)
            daily.completed -> binding.gameHudDaily.text = getString(R.string.game_hud_daily_done)
            else -> binding.gameHudDaily.text = getString(
                R.string.game_hud_daily,
                daily.description,
                daily.progress,
                daily.target,
            )
        }
    }

    private fun setupHud() {
        updateScoreText()
        updateComboHud()
        updateProgressHud()
        // The bar range is MAX_TIME_MS in TIMED mode and MOVES_PER_GAME in MOVES mode. The time,
        // moves and mode callbacks and startGameLoop set it again.
        binding.gameTimerBar.max = GameViewModel.MAX_TIME_MS
        binding.gameTimerBar.progress = viewModel.timeRemainingMs
        updateTimerOrMovesHud()
    }

    private fun setupModeSelect() {
        binding.gameModeTimed.setOnClickListener { startGameWithMode(GameMode.TIMED) }
        binding.gameModeMoves.setOnClickListener { startGameWithMode(GameMode.MOVES) }
    }

    /**
     * Wires the board view's listener and sets the gesture exclusion area once the container is
     * laid out.
     */
    private fun setupBoard() {
        val container = binding.gameBoardContainer
        // Keep board swipes from being taken as system edge gestures
        container.doOnLayout { view ->
            if (Build.VERSION.SDK_INT >= 29) {
                // The rectangle is in the container's own coordinates and covers all of it.
                // systemGestureExclusionRects exists only from API 29, hence the version check.
                view.systemGestureExclusionRects = listOf(Rect(0, 0, view.width, view.height))
            }
        }
        binding.gameBoardView.setGameListener(object : GameBoardView.GameListener {
            override fun onSwapRequested(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int) {
                // Both callbacks drop input while a move is running or input is disabled. They
                // clear any pending or visible hint before handing off, so a hint never shows over
                // a move in progress.
                if (processingMove || !viewModel.inputEnabled) return
                cancelHintTimer()
                viewModel.clearHint()
                binding.gameBoardView.setHintCells(null)
                handleSwap(fromRow, fromCol, toRow, toCol)
            }

            override fun onBonusTapped(row: Int, col: Int) {
                if (processingMove || !viewModel.inputEnabled) return
                cancelHintTimer()
                viewModel.clearHint()
                binding.gameBoardView.setHintCells(null)
                handleBonusTap(row, col)
            }
        })
    }

    private fun setupViewModelListener() {
        viewModel.listener = object : GameViewModel.Listener {
            override fun onScoreChanged(score: Int) {
                updateScoreText()
            }

            override fun onComboMultiplierChanged(multiplier: Int) {
                updateComboHud()
                // Only multipliers above 1 get the overlay. Any multiplier of 5 or more asks
                // AchievementManager for combo_master.
                if (multiplier > 1) {
                    showComboOverlay(multiplier)
                    showScoreMultiplierPopup(multiplier)
                }
                if (multiplier >= 5) unlockAchievement("combo_master")
            }

            override fun onTimeChanged(remainingMs: Int) {
                // Clock updates are ignored outside TIMED so they cannot overwrite a moves round's
                // bar. The bar max is set again on every tick because the same bar is also used
                // for the move count.
                if (viewModel.gameMode != GameMode.TIMED) return
                binding.gameTimerBar.max = GameViewModel.MAX_TIME_MS
                binding.gameTimerBar.progress = remainingMs
                updateTimerOrMovesHud()
                // At or under CRITICAL_TIME_MS, the bar switches to the critical drawable and
                // pulses. Above it, the normal drawable returns and the pulse stops, so time
                // bonuses that lift the clock back over the line undo the warning.
                val critical = remainingMs <= GameViewModel.CRITICAL_TIME_MS
                binding.gameTimerBar.progressDrawable = ContextCompat.getDrawable(
                    this@PandoraGameActivity,
                    if (critical) R.drawable.sg_game_timer_progress_critical else R.drawable.sg_game_timer_progress,
                )
                if (critical) startTimerPulse() else stopTimerPulse()
            }

            override fun onMovesChanged(movesLeft: Int) {
                // Move updates apply only in MOVES mode, where the bar range is MOVES_PER_GAME.
                if (viewModel.gameMode != GameMode.MOVES) return
                binding.gameTimerBar.max = GameViewModel.MOVES_PER_GAME
                binding.gameTimerBar.progress = movesLeft
                updateTimerOrMovesHud()
            }

            override fun onTimeBonusGranted(bonusMs: Int) {
                showTimeBonusFloat(bonusMs)
            }

            override fun onInputEnabledChanged(enabled: Boolean) {
                binding.gameBoardView.setInputEnabled(enabled)
            }

            override fun onHintChanged(hint: Pair<Pair<Int, Int>, Pair<Int, Int>>?) {
                binding.gameBoardView.setHintCells(hint)
            }

            override fun onGameModeChanged(mode: GameMode) {
                binding.gameTimerBar.max = when (mode) {
                    GameMode.TIMED -> GameViewModel.MAX_TIME_MS
                    GameMode.MOVES -> GameViewModel.MOVES_PER_GAME
                }
                updateTimerOrMovesHud()
            }

            override fun onScreenChanged(screen: GameScreen) {}
        }
    }

    private fun setupButtons() {
        binding.gameBtnExit.setOnClickListener { confirmExit() }
    }

    private fun setupBackPress() {
        // The callback is enabled and tied to this activity's lifecycle, so every back press goes
        // through confirmExit instead of closing the screen directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })
    }

    /**
     * Sets the view model's splash screen state, shows only the splash, and after
     * SPLASH_DURATION_MS fades it out over 300 ms. The end action restores alpha to 1 so the
     * overlay is opaque if shown again, then moves to mode select.
     */
    private fun showSplashThenModeSelect() {
        viewModel.showSplash()
        binding.gameSplashOverlay.visibility = View.VISIBLE
        binding.gameModeOverlay.visibility = View.GONE
        binding.gamePlayContainer.visibility = View.GONE

        mainHandler.postDelayed({
            binding.gameSplashOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    binding.gameSplashOverlay.visibility = View.GONE
                    binding.gameSplashOverlay.alpha = 1f
                    viewModel.showModeSelect()
                    binding.gameModeOverlay.visibility = View.VISIBLE
                }
                .start()
        }, GameViewModel.SPLASH_DURATION_MS.toLong())
    }

    /**
     * The mode is set on the view model before the daily bonus dialog. The round itself starts
     * only after that dialog is confirmed (or skipped) and the mode overlay has faded out.
     */
    private fun startGameWithMode(mode: GameMode) {
        viewModel.selectMode(mode)
        maybeShowDailyBonus {
            binding.gameModeOverlay.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction {
                    binding.gameModeOverlay.visibility = View.GONE
                    binding.gameModeOverlay.alpha = 1f
                    binding.gamePlayContainer.visibility = View.VISIBLE
                    // The move lock and these per-game achievement counters are reset before each round
                    // starts: a moves game's last move ends it without finishMoveProcessing.
                    processingMove = false
                    ionActivatedThisGame = false
                    consecutiveBombs = 0

                    viewModel.startPlaying()
                    // Checked after startPlaying so the 1.5 multiplier applies to the round just
                    // started. The bonus is then marked claimed through DailyBonusManager.
                    if (DailyBonusManager.isFirstGameToday(this)) {
                        viewModel.applyDailyScoreMultiplier(1.5f)
                        DailyBonusManager.markClaimed(this)
                    }
                    // The board view gets the board only after startPlaying, so it draws the new
                    // round's board.
                    binding.gameBoardView.setBoard(viewModel.board)
                    startGameLoop()
                    scheduleHintTimer()

                    // Reads gamesPlayed from the progress loaded so far. If progress has not
                    // arrived yet, a missing count is taken as 0.
                    checkAchievementFirstGame()
                }
                .start()
        }
    }

    /**
     * Runs onContinue immediately when the dialog was already shown in this activity or today's
     * first game has passed. Otherwise it shows a non-cancelable dialog, and the game continues
     * only through its positive button.
     */
    private fun maybeShowDailyBonus(onContinue: () -> Unit) {
        if (dailyBonusShown || !DailyBonusManager.isFirstGameToday(this)) {
            onContinue()
            return
        }
        dailyBonusShown = true
        StgDialogs.show(
            activity = this,
            title = getString(R.string.game_daily_bonus_title),
            message = getString(R.string.game_daily_bonus_message),
            positiveText = R.string.game_daily_bonus_ok,
            cancelable = false,
            onPositive = onContinue,
        )
    }

    /**
     * TIMED starts the tick loop. MOVES stops any leftover timer and resets the bar to the move
     * range with the normal drawable, which clears a critical look left from an earlier timed
     * round.
     */
    private fun startGameLoop() {
        if (viewModel.gameMode == GameMode.TIMED) {
            startTimer()
        } else {
            stopTimer()
            binding.gameTimerBar.max = GameViewModel.MOVES_PER_GAME
            binding.gameTimerBar.progress = viewModel.movesLeft
            binding.gameTimerBar.progressDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.sg_game_timer_progress,
            )
            updateTimerOrMovesHud()
        }
    }

    /**
     * The runnable reposts itself every 50 ms. Elapsed time is measured by wall clock, so a late
     * tick is charged in full: a tick run 120 ms after the last one passes 120. The loop ends
     * without reposting once the screen is not PLAYING, the mode is not TIMED, or the clock runs
     * out, which calls endGame.
     */
    private fun startTimer() {
        lastTickMs = System.currentTimeMillis()
        timerRunnable = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                val elapsed = (now - lastTickMs).toInt()
                lastTickMs = now
                if (viewModel.screen != GameScreen.PLAYING || viewModel.gameMode != GameMode.TIMED) return
                viewModel.tickTimer(elapsed)
                if (viewModel.isGameOver) {
                    endGame()
                    return
                }
                mainHandler.postDelayed(this, 50L)
            }
        }
        // The first post runs at once. Because lastTickMs was just set, that first tick charges
        // almost no time.
        mainHandler.post(timerRunnable!!)
    }

    /**
     * Removes the pending tick so the loop stops, and stops the pulse so the bar's alpha returns
     * to 1.
     */
    private fun stopTimer() {
        timerRunnable?.let { mainHandler.removeCallbacks(it) }
        timerRunnable = null
        stopTimerPulse()
    }

    /**
     * Cancels any earlier hint first, so only one is pending. After HINT_DELAY_MS, if play
     * continues and no move is running, the board is searched on the game thread. A found move
     * goes through setHint, whose onHintChanged callback marks the cells. A null result marks
     * nothing.
     */
    private fun scheduleHintTimer() {
        cancelHintTimer()
        hintRunnable = Runnable {
            if (viewModel.screen != GameScreen.PLAYING || processingMove) return@Runnable
            gameExecutor.execute {
                val hint = viewModel.board.findFirstValidMove()
                mainHandler.post {
                    if (!isDestroyed && hint != null) viewModel.setHint(hint)
                }
            }
        }
        mainHandler.postDelayed(hintRunnable!!, GameViewModel.HINT_DELAY_MS)
    }

    private fun cancelHintTimer() {
        hintRunnable?.let { mainHandler.removeCallbacks(it) }
        hintRunnable = null
    }

    /**
     * Clears the shown hint and restarts the idle countdown, but only while playing and with no
     * move in progress.
     */
    private fun resetHintTimer() {
        viewModel.clearHint()
        binding.gameBoardView.setHintCells(null)
        if (viewModel.screen == GameScreen.PLAYING && !processingMove) {
            scheduleHintTimer()
        }
    }

    private fun startTimerPulse() {
        // Repeated critical ticks call this on every tick; the running check keeps it to one pulse
        // animator.
        if (timerPulseAnimator?.isRunning == true) return
        // Alpha goes 1 to 0.45 to 1 over 700 ms and repeats until cancelled.
        timerPulseAnimator = ObjectAnimator.ofFloat(binding.gameTimerBar, View.ALPHA, 1f, 0.45f, 1f).apply {
            duration = 700
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    private fun stopTimerPulse() {
        // Cancelling leaves alpha wherever the pulse stopped, so it is set back to 1 explicitly.
        timerPulseAnimator?.cancel()
        timerPulseAnimator = null
        binding.gameTimerBar.alpha = 1f
    }

    /**
     * A non-adjacent pair is ignored without locking input. Two bonus cells take the combo path.
     * Otherwise input locks, the swap animates, and the board swaps on the game thread and looks
     * for matches. With no match, the board is swapped back, a bounce-back plays, and the lock is
     * released without using a move. With a match, a move is used in MOVES mode, the combo resets,
     * and the chain starts with its first wave scored at multiplier 1.
     */
    private fun handleSwap(r1: Int, c1: Int, r2: Int, c2: Int) {
        if (!viewModel.board.isAdjacent(r1, c1, r2, c2)) return

        val cellA = viewModel.board.cellAt(r1, c1)
        val cellB = viewModel.board.cellAt(r2, c2)

        if (cellA.hasBonus && cellB.hasBonus) {
            handleBonusComboSwap(r1, c1, r2, c2)
            return
        }

        processingMove = true
        viewModel.inputEnabled = false
        binding.gameBoardView.setInputEnabled(false)
        lastSwapPivot = r1 to c1

        binding.gameBoardView.animateSwap(r1, c1, r2, c2) {
            gameExecutor.execute {
                val board = viewModel.board
                board.swap(r1, c1, r2, c2)
                val groups = board.findMatchGroups()

                mainHandler.post {
                    if (groups.isEmpty()) {
                        // Swapping the same two cells again restores the board as it was before
                        // the attempt.
                        board.swap(r1, c1, r2, c2)
                        binding.gameBoardView.animateBounceBack(r1, c1, r2, c2) {
                            binding.gameBoardView.setBoard(board)
                            finishMoveProcessing()
                        }
                    } else {
                        if (viewModel.gameMode == GameMode.MOVES) {
                            viewModel.consumeMove()
                        }
                        binding.gameBoardView.setBoard(board)
                        viewModel.resetCombo()
                        processMatchesChain(isFirstSwap = true, swapPivot = lastSwapPivot)
                    }
                }
            }
        }
    }

    /**
     * The move is used before the animation. activateBonusCombo returns the cells it cleared.
     * After the clear animation, score is 300 times the multiplier, floored at 1: a multiplier of
     * 0 gives 300 and 2 gives 600. The combo is then bumped and gravity runs. A moves round that
     * is out of moves ends when processMatchesChain finds no further groups.
     */
    private fun handleBonusComboSwap(r1: Int, c1: Int, r2: Int, c2: Int) {
        processingMove = true
        viewModel.inputEnabled = false
        binding.gameBoardView.setInputEnabled(false)
        if (viewModel.gameMode == GameMode.MOVES) {
            viewModel.consumeMove()
        }

        binding.gameBoardView.animateSwap(r1, c1, r2, c2) {
            gameExecutor.execute {
                val cleared = viewModel.board.activateBonusCombo(r1, c1, r2, c2)
                mainHandler.post {
                    shakeBoard()
                    showScreenFlash()
                    binding.gameBoardView.animateClear(cleared) {
                        viewModel.addScore(300 * viewModel.comboMultiplier.coerceAtLeast(1))
                        viewModel.bumpCombo()
                        binding.gameBoardView.setBoard(viewModel.board)
                        applyGravityAndContinue()
                    }
                }
            }
        }
    }

    /**
     * Repeats the listener's guard. A tap on a cell without a bonus returns before input is
     * locked.
     */
    private fun handleBonusTap(row: Int, col: Int) {
        if (processingMove || !viewModel.inputEnabled) return
        val cell = viewModel.board.cellAt(row, col)
        if (!cell.hasBonus) return

        processingMove = true
        viewModel.inputEnabled = false
        binding.gameBoardView.setInputEnabled(false)
        if (viewModel.gameMode == GameMode.MOVES) {
            viewModel.consumeMove()
        }

        // The type is read on the main thread before activateBonus runs on the game thread.
        val bonusType = cell.bonusType
        gameExecutor.execute {
            val cleared = viewModel.board.activateBonus(row, col)
            mainHandler.post {
                // Bomb taps count up and shake the board, and two in a row unlock bomb_chain. Any
                // other type resets the count.
                when (bonusType) {
                    BonusType.BOMB -> {
                        consecutiveBombs++
                        shakeBoard()
                        if (consecutiveBombs >= 2) {
                            unlockAchievement("bomb_chain")
                        }
                    }
                    else -> consecutiveBombs = 0
                }
                if (bonusType == BonusType.ION) {
                    ionActivatedThisGame = true
                    unlockAchievement("ion_strike")
                }
                showScreenFlash()
                // If bonusLabel returns null, the banner falls back to ION_DISPLAY_NAME.
                val label = GameItems.bonusLabel(bonusType) ?: GameItems.ION_DISPLAY_NAME
                showMatchBanner(label, cleared)
                binding.gameBoardView.animateClear(cleared) {
                    // Score is 150 times the multiplier, floored at 1. In TIMED mode, time is
                    // granted as if for a group of 3 at the current multiplier. A moves round with
                    // no moves left ends right here, with no gravity pass.
                    viewModel.addScore(150 * viewModel.comboMultiplier.coerceAtLeast(1))
                    if (viewModel.gameMode == GameMode.TIMED) {
                        viewModel.grantTimeForMatch(3, viewModel.comboMultiplier)
                    }
                    viewModel.bumpCombo()
                    binding.gameBoardView.setBoard(viewModel.board)
                    if (viewModel.gameMode == GameMode.MOVES && viewModel.isGameOver) {
                        endGame()
                    } else {
                        applyGravityAndContinue()
                    }
                }
            }
        }
    }

    /**
     * Each call handles one wave of matches and calls itself again from the fall animation's end,
     * so waves repeat until the board has no groups. In a wave, the first swap's wave is scored at
     * multiplier 1, and each cascade wave first bumps the combo and uses the result. Scoring,
     * clearing and gravity run on the game thread; the banner, time, score and animations run on
     * the main thread. When a wave finds no groups, the combo resets (except on a first swap),
     * score achievements are checked, and the move ends through endGame or finishMoveProcessing.
     */
    private fun processMatchesChain(isFirstSwap: Boolean, swapPivot: Pair<Int, Int>? = null) {
        gameExecutor.execute {
            val board = viewModel.board
            val groups = board.findMatchGroups()

            if (groups.isEmpty()) {
                mainHandler.post {
                    if (!isFirstSwap) viewModel.resetCombo()
                    checkScoreAchievements()
                    if (viewModel.gameMode == GameMode.MOVES && viewModel.isGameOver) {
                        endGame()
                    } else {
                        finishMoveProcessing()
                    }
                }
                return@execute
            }

            val maxGroupSize = groups.maxOfOrNull { it.length } ?: 3
            // Any group of 4 or more adds a screen flash to the wave.
            if (maxGroupSize >= 4) {
                mainHandler.post { showScreenFlash() }
            }

            mainHandler.post {
                val multiplier = if (!isFirstSwap) {
                    viewModel.bumpCombo()
                    if (viewModel.comboMultiplier > 1) {
                        showComboOverlay(viewModel.comboMultiplier)
                    }
                    viewModel.comboMultiplier
                } else {
                    1
                }

                gameExecutor.execute {
                    val scoreAdd = board.scoreForGroups(groups, multiplier)
                    // The set merges cells shared by crossing groups, so each is cleared once. A
                    // row of 3 and a column of 3 sharing one cell give 5 cells.
                    val allMatched = groups.flatMap { it.cells }.toSet()
                    val itemName = GameItems.displayName(
                        GameItems.dominantType(allMatched, board),
                        BonusType.NONE,
                    )
                    // bonusSpawnsForGroups is an argument, so it runs on the board before
                    // clearMatches changes it. Gravity runs right after, and its moves drive the
                    // fall animation.
                    board.clearMatches(allMatched, board.bonusSpawnsForGroups(groups, swapPivot))
                    val fallMoves = board.applyGravity()

                    mainHandler.post {
                        showMatchBanner(itemName, allMatched)
                        if (viewModel.gameMode == GameMode.TIMED) {
                            viewModel.grantTimeForMatch(maxGroupSize, multiplier)
                        }
                        viewModel.addScore(scoreAdd)
                        // The clear animation starts 280 ms after the banner and cell flash begin.
                        // The board view is redrawn after the clear and again after the fall,
                        // before the next wave is checked.
                        binding.gameBoardView.postDelayed({
                            binding.gameBoardView.animateClear(allMatched) {
                                binding.gameBoardView.setBoard(board)
                                binding.gameBoardView.animateFall(fallMoves) {
                                    binding.gameBoardView.setBoard(board)
                                    processMatchesChain(isFirstSwap = false)
                                }
                            }
                        }, 280)
                    }
                }
            }
        }
    }

    /**
     * Bonus clears do not run gravity themselves, so this applies it and then continues the chain
     * as a cascade, where new matches bump the combo.
     */
    private fun applyGravityAndContinue() {
        gameExecutor.execute {
            val moves = viewModel.board.applyGravity()
            mainHandler.post {
                binding.gameBoardView.animateFall(moves) {
                    binding.gameBoardView.setBoard(viewModel.board)
                    processMatchesChain(isFirstSwap = false)
                }
            }
        }
    }

    /**
     * Always releases the move lock. Input returns and the hint countdown restarts only if the
     * round is still playing and not over.
     */
    private fun finishMoveProcessing() {
        processingMove = false
        if (viewModel.screen == GameScreen.PLAYING && !viewModel.isGameOver) {
            viewModel.inputEnabled = true
            binding.gameBoardView.setInputEnabled(true)
            resetHintTimer()
        }
    }

    /**
     * Score thresholds use the current round's score. The level and streak checks use whatever
     * progress was last loaded, and do nothing when none is loaded.
     */
    private fun checkScoreAchievements() {
        if (viewModel.score >= 1000) unlockAchievement("thousand")
        if (viewModel.score >= 10000) unlockAchievement("ten_thousand")
        viewModel.pilotProgress?.let { p ->
            if (p.level >= 45) unlockAchievement("legend")
            if (p.streakDays >= 3) unlockAchievement("streak_3")
        }
    }

    /**
     * Missing progress or a missing bests record counts as 0 games played.
     */
    private fun checkAchievementFirstGame() {
        if ((viewModel.pilotProgress?.bests?.gamesPlayed ?: 0) == 0) {
            unlockAchievement("first_blood")
        }
    }

    /**
     * When AchievementManager.unlock returns null, nothing else happens. Otherwise the unlock is
     * posted to the server on the game thread, with no result handled, and a toast shows its title
     * and description.
     */
    private fun unlockAchievement(id: String) {
        val achievement = AchievementManager.unlock(this, id) ?: return
        gameExecutor.execute {
            GameApiClient.postAchievement(viewModel.pilotName, id)
        }
        StgDialogs.showAchievementToast(this, achievement.title, achievement.description)
    }

    /**
     * The clock and hint are stopped first. showGameOver changes the screen, so any tick or hint
     * runnable already running sees a screen other than PLAYING and stops.
     */
    private fun endGame() {
        stopTimer()
        cancelHintTimer()
        viewModel.showGameOver()
        checkScoreAchievements()
        submitScoreAndLoadLeaderboard()
    }

    /**
     * Score, max combo and mode are read on the main thread before the work starts. On the game
     * thread, the name and server are resolved again, the score is posted, and the season is taken
     * from the result or, when the post fails, from currentSeason. A cached leaderboard is shown
     * first. The server is asked only when there is no cache or it is stale, and a fresh response
     * is cached and shown. The final post applies returned progress and ranks, then reveals the
     * game-over view.
     */
    private fun submitScoreAndLoadLeaderboard() {
        val score = viewModel.score
        val maxCombo = viewModel.maxCombo
        val mode = viewModel.gameMode.apiValue

        gameExecutor.execute {
            val name = GameUserSession.resolveUsername(applicationContext)
            val server = GameUserSession.resolveServerName(applicationContext)
            mainHandler.post {
                if (isDestroyed) return@post
                viewModel.pilotName = name
            }

            val request = ScoreRequest(
                username = name,
                score = score,
                comboMax = maxCombo,
                server = server,
                gameMode = mode,
                movesUsed = if (viewModel.gameMode == GameMode.MOVES) viewModel.movesUsed() else null,
                appVersion = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
            )
            val result = GameApiClient.postScore(request)
            val season = result?.season ?: GameApiClient.currentSeason()

            val cached = GameLeaderboardCache.load(this, season, mode)
            mainHandler.post {
                if (!isDestroyed && cached != null) {
                    viewModel.leaderboard = cached.data
                    viewModel.season = cached.season
                    viewModel.seasonLabel = cached.seasonLabel
                }
            }
            var response: LeaderboardResponse? = null
            // A fresh cache skips the network call. Response then stays null, and the cached
            // values posted above are the ones shown.
            if (cached == null || GameLeaderboardCache.isStale(cached.cachedAt)) {
                response = GameApiClient.getLeaderboard(10, season, mode)
            }
            if (response != null) {
                GameLeaderboardCache.save(this, response.season, response.seasonLabel, mode, response.data)
            }
            // Copied to a val so the main-thread lambda can smart-cast it to non-null.
            val lb = response

            mainHandler.post {
                if (isDestroyed) return@post
                viewModel.pilotName = name
                viewModel.lastScoreResult = result
                result?.progress?.let { progress ->
                    viewModel.pilotProgress = progress
                    GameProgressCache.save(this, progress)
                    updateProgressHud()
                }
                if (lb != null) {
                    viewModel.leaderboard = lb.data
                    viewModel.season = lb.season
                    viewModel.seasonLabel = lb.seasonLabel
                }
                viewModel.playerRank = result?.rank
                viewModel.seasonRank = result?.seasonRank
                showGameOverWithFade()
            }
        }
    }

    /**
     * Fades the play area out over 300 ms, swaps it for the game-over container and fades that in.
     * The tag lookup keeps a second call from adding another fragment. The play container is left
     * at alpha 0.
     */
    private fun showGameOverWithFade() {
        binding.gamePlayContainer.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                binding.gamePlayContainer.visibility = View.GONE
                binding.gameOverContainer.visibility = View.VISIBLE
                binding.gameOverContainer.alpha = 0f
                binding.gameOverContainer.animate().alpha(1f).setDuration(300).start()

                if (supportFragmentManager.findFragmentByTag(TAG_GAME_OVER) == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.game_over_container, GameOverFragment.newInstance(), TAG_GAME_OVER)
                        .commit()
                }
            }
            .start()
    }

    /**
     * Returns to mode select: hides the game-over area, removes its fragment, stops any timer and
     * hint, and restores the play container's alpha from the fade. A new round starts only through
     * the mode buttons.
     */
    fun restartGame() {
        binding.gameOverContainer.visibility = View.GONE
        binding.gameModeOverlay.visibility = View.VISIBLE
        binding.gamePlayContainer.visibility = View.GONE
        binding.gamePlayContainer.alpha = 1f
        supportFragmentManager.findFragmentByTag(TAG_GAME_OVER)?.let { fragment ->
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        stopTimer()
        cancelHintTimer()
        viewModel.showModeSelect()
    }

    /**
     * Exposes this activity's single view model instance.
     */
    fun viewModelForUi(): GameViewModel = viewModel

    /**
     * Pops the text in from half size to 1.2 over 350 ms, then settles to 1 while fading out over
     * 450 ms after a 100 ms delay, and finally hides it and resets its scale. The color is a fixed
     * ARGB value for 4x and up, another for 3x, and the resource color otherwise.
     */
    private fun showComboOverlay(multiplier: Int) {
        val tv = binding.gameComboOverlay
        tv.text = getString(R.string.game_combo_format_big, multiplier)
        tv.setTextColor(
            when {
                multiplier >= 4 -> 0xFFA78BFA.toInt()
                multiplier >= 3 -> 0xFFE74C3C.toInt()
                else -> ContextCompat.getColor(this, R.color.sg_combo_text)
            },
        )
        tv.visibility = View.VISIBLE
        tv.alpha = 0f
        tv.scaleX = 0.5f
        tv.scaleY = 0.5f
        tv.animate()
            .alpha(1f)
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(350)
            .withEndAction {
                tv.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(0f)
                    .setDuration(450)
                    .setStartDelay(100)
                    .withEndAction {
                        tv.visibility = View.GONE
                        tv.scaleX = 1f
                        tv.scaleY = 1f
                    }
                    .start()
            }
            .start()
    }

    private fun showScoreMultiplierPopup(multiplier: Int) {
    }

    private fun updateScoreText() {
        binding.gameHudScore.text = getString(R.string.game_score_value, viewModel.score)
    }

    /**
     * Pulses the combo label to 1.15 over 80 ms and back over 120 ms on every call, including when
     * the combo resets.
     */
    private fun updateComboHud() {
        binding.gameHudCombo.text = getString(R.string.game_combo_hud, viewModel.comboMultiplier)
        binding.gameHudCombo.animate()
            .scaleX(1.15f)
            .scaleY(1.15f)
            .setDuration(80)
            .withEndAction {
                binding.gameHudCombo.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
            .start()
    }

    private fun updateTimerOrMovesHud() {
        when (viewModel.gameMode) {
            GameMode.TIMED -> {
                // Rounds up to whole seconds: 4001 ms shows 5, 4000 shows 4, and 0 shows 0.
                val sec = (viewModel.timeRemainingMs + 999) / 1000
                binding.gameTimerLabel.text = getString(R.string.game_timer_seconds, sec)
                binding.gameTimerLabel.setTextColor(
                    ContextCompat.getColor(this, R.color.sg_timer_ok),
                )
            }
            GameMode.MOVES -> {
                binding.gameTimerLabel.text = getString(R.string.game_moves_remaining, viewModel.movesLeft)
                binding.gameTimerLabel.setTextColor(
                    ContextCompat.getColor(this, R.color.sg_text_accent),
                )
            }
        }
    }

    /**
     * Distances are in dp converted to pixels. At density 2, popDistance is 104 px, the rise ends
     * at -36.4 px, the fade ends at -104 px, and the start offset is 20 px. Any running banner
     * animation is cancelled first, so a new match restarts the banner from its start values.
     */
    private fun showMatchBanner(itemName: String, cells: Set<Pair<Int, Int>>) {
        binding.gameBoardView.flashMatchCells(cells)
        val dp = resources.displayMetrics.density
        val banner = binding.gameMatchBanner
        val popDistance = 52f * dp
        val riseDistance = -0.35f * popDistance
        val fadeDistance = -popDistance

        banner.animate().cancel()
        banner.text = getString(R.string.game_match_banner, itemName)
        banner.visibility = View.VISIBLE
        banner.alpha = 0f
        banner.scaleX = 0.88f
        banner.scaleY = 0.88f
        banner.translationY = 10f * dp

        banner.animate()
            .alpha(1f)
            .translationY(riseDistance)
            .scaleX(1.04f)
            .scaleY(1.04f)
            .setDuration(220)
            .setInterpolator(OvershootInterpolator(1.6f))
            .withEndAction {
                banner.animate()
                    .alpha(0f)
                    .translationY(fadeDistance)
                    .scaleX(0.96f)
                    .scaleY(0.96f)
                    .setStartDelay(180)
                    .setDuration(480)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        banner.visibility = View.GONE
                        banner.translationY = 0f
                        banner.scaleX = 1f
                        banner.scaleY = 1f
                    }
                    .start()
            }
            .start()
    }

    /**
     * The flash rises to alpha 0.3 in 75 ms and falls back to 0 in 75 ms, then the view is hidden.
     */
    private fun showScreenFlash() {
        val flash = binding.gameFlashOverlay
        flash.visibility = View.VISIBLE
        flash.alpha = 0f
        flash.animate()
            .alpha(0.3f)
            .setDuration(75)
            .withEndAction {
                flash.animate()
                    .alpha(0f)
                    .setDuration(75)
                    .withEndAction { flash.visibility = View.GONE }
                    .start()
            }
            .start()
    }

    /**
     * Offsets are raw pixels, not scaled by density. The shake ends at 0 so the board returns to
     * its place after 250 ms.
     */
    private fun shakeBoard() {
        ObjectAnimator.ofFloat(
            binding.gameBoardContainer,
            View.TRANSLATION_X,
            0f,
            -8f,
            8f,
            -5f,
            5f,
            0f,
        ).apply {
            duration = 250
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun showTimeBonusFloat(bonusMs: Int) {
        // Milliseconds become fractional seconds for the label: 1500 shows as 1.5.
        val sec = bonusMs / 1000f
        val tv = binding.gameFloatBonus
        tv.text = getString(R.string.game_time_bonus, sec)
        tv.visibility = View.VISIBLE
        tv.alpha = 0f
        tv.translationY = 30f
        tv.animate()
            .alpha(1f)
            .translationY(-20f)
            .setDuration(500)
            .withEndAction {
                tv.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        tv.visibility = View.GONE
                        tv.translationY = 0f
                    }
                    .start()
            }
            .start()
    }

    /**
     * On the game-over screen the activity finishes at once. Otherwise a dialog asks first, and
     * only its leave button finishes.
     */
    private fun confirmExit() {
        if (viewModel.screen == GameScreen.GAME_OVER) {
            finish()
            return
        }
        StgDialogs.show(
            activity = this,
            title = getString(R.string.game_exit_dialog_title),
            message = getString(R.string.game_exit_dialog_message),
            positiveText = R.string.game_exit_dialog_leave,
            negativeText = R.string.game_exit_dialog_stay,
            onPositive = { finish() },
        )
    }

    /**
     * Pending ticks and hints are removed from the handler before the executor is shut down.
     * shutdownNow interrupts the running task and drops queued ones. Main-thread posts from work
     * already running are filtered by their isDestroyed checks where present.
     */
    override fun onDestroy() {
        stopTimer()
        cancelHintTimer()
        gameExecutor.shutdownNow()
        super.onDestroy()
    }
}
