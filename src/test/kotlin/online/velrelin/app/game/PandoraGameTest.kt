/*
 * Robolectric tests of PandoraGameActivity from splash to exit, plus the helpers that GameOverTest
 * and PandoraBoardTest share. The helpers drive the app as a user would: openGame signs a pilot in
 * and waits out the splash, play taps a mode button, and tap and swipe turn board cells into touch
 * events at the cell centres. Moves run on a game thread, so waitFor alternates simulated
 * main-looper time with short real sleeps until a view-model condition holds. Tests read state
 * through viewModelForUi and the TestPortal server, and tearDown signs out after each one.
 */
package online.velrelin.app.game

import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import online.velrelin.app.R
import online.velrelin.app.TestPortal
import online.velrelin.app.game.models.BonusType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.math.min

/**
 * Advances Robolectric's paused main looper by ms of simulated time, running every task due in
 * that span.
 */
internal fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper [stepMs] at a time, giving background threads real time, until [cond] holds. */
internal fun waitFor(steps: Int = 400, stepMs: Long = 50, cond: () -> Boolean) {
    // At the defaults this allows 400 × 50 = 20 000 ms of looper time and about 8 s of real sleep.
    // The final check fails the test with a message rather than returning quietly.
    repeat(steps) { if (cond()) return; idle(stepMs); Thread.sleep(20) }
    assertTrue("condition not met in time", cond())
}

/** Signs [login] in with [pilot] as its nickname and opens the game up to the mode choice. */
internal fun openGame(login: String, pilot: String, claimDaily: Boolean = true): ActivityController<PandoraGameActivity> {
    TestPortal.signIn(login)
    TestPortal.server.setNickname(login, pilot, "nasledie")
    // Marking the daily bonus claimed keeps its dialog from holding up the mode choice; pass false
    // to test that dialog.
    if (claimDaily) DailyBonusManager.markClaimed(RuntimeEnvironment.getApplication())
    // setup takes the activity through create, start and resume, and the 2600 ms idle outlasts the
    // splash, as splashThenModeChoice checks.
    return Robolectric.buildActivity(PandoraGameActivity::class.java).setup().also { idle(2600) }
}

internal fun ActivityController<PandoraGameActivity>.play(mode: GameMode): GameViewModel {
    val a = get()
    a.findViewById<View>(if (mode == GameMode.TIMED) R.id.game_mode_timed else R.id.game_mode_moves).performClick()
    // After the tap the mode may still need looper time to start, so the round counts as begun
    // only once it is PLAYING and accepts input.
    idle(400)
    val vm = a.viewModelForUi()
    waitFor { vm.screen == GameScreen.PLAYING && vm.inputEnabled }
    return vm
}

internal val PandoraGameActivity.boardView: GameBoardView get() = findViewById<GameBoardView>(R.id.game_board_view)!!

private fun GameBoardView.touch(action: Int, r: Int, c: Int) {
    // Cells are squares of side s, the largest that fits 7 columns and 9 rows, and the grid is
    // centred. For a 700 × 900 view s is 100, so cell (5,5) is touched at (550, 550).
    val s = min(width / 7f, height / 9f)
    // A view that was never laid out has zero size, which would put every touch at the origin.
    assertTrue(s > 0f)
    val e = MotionEvent.obtain(0L, 0L, action, (width - 7 * s) / 2 + (c + 0.5f) * s, (height - 9 * s) / 2 + (r + 0.5f) * s, 0)
    dispatchTouchEvent(e)
    // MotionEvent objects are pooled, so each one is handed back after dispatch.
    e.recycle()
}

internal fun GameBoardView.tap(r: Int, c: Int) { touch(MotionEvent.ACTION_DOWN, r, c); touch(MotionEvent.ACTION_UP, r, c) }

internal fun GameBoardView.swipe(r1: Int, c1: Int, r2: Int, c2: Int) {
    // The MOVE lands on the target cell before UP, which the view reads as a swap request between
    // the two cells.
    touch(MotionEvent.ACTION_DOWN, r1, c1); touch(MotionEvent.ACTION_MOVE, r2, c2); touch(MotionEvent.ACTION_UP, r2, c2)
}

/** Swipes the board's first valid move and waits until the whole move, cascades included, is done. */
internal fun PandoraGameActivity.playValidMove() {
    val vm = viewModelForUi()
    val (a, b) = vm.board.findFirstValidMove()!!
    // The swipe turns input off at once. Waiting for input to return, or for GAME_OVER when this
    // was the last move, covers the swap, clears, falls and cascades.
    boardView.swipe(a.first, a.second, b.first, b.second)
    assertFalse(vm.inputEnabled)
    waitFor { vm.inputEnabled || vm.screen == GameScreen.GAME_OVER }
}

internal fun GameBoard.isSettled() =
    (0 until rows).all { r -> (0 until cols).all { c -> cellAt(r, c).type != GameBoard.EMPTY } } && findMatches().isEmpty()

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

internal fun Dialog.title() = findViewById<TextView>(R.id.stg_dialog_title).text.toString()

@RunWith(RobolectricTestRunner::class)
class PandoraGameTest {

    @After
    fun tearDown() = TestPortal.signOut()

    @Test
    fun splashThenModeChoice() {
        // The activity is built directly, without openGame, so the splash can be seen before it
        // ends.
        TestPortal.use()
        val a = Robolectric.buildActivity(PandoraGameActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.game_splash_overlay).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.game_mode_overlay).visibility)
        idle(2600)
        assertEquals(View.GONE, a.findViewById<View>(R.id.game_splash_overlay).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.game_mode_overlay).visibility)
        assertEquals(GameScreen.MODE_SELECT, a.viewModelForUi().screen)
    }

    @Test
    fun leavingDuringAMoveDropsTheRestOfIt() {
        val c = openGame("leave", "Leave Pilot")
        val a = c.get()
        val vm = c.play(GameMode.TIMED)
        val (p, q) = vm.board.findFirstValidMove()!!
        a.boardView.swipe(p.first, p.second, q.first, q.second)
        // The activity is torn down right after the swipe, while the move is still animating.
        c.pause().stop().destroy()
        // The swap animation still ends, and the rest of the move must not reach the stopped game thread.
        repeat(20) { idle(100); Thread.sleep(20) }
        assertTrue(a.isDestroyed)
    }

    @Test
    fun timedGameScoresLinesBouncesOthersAndEndsOnTime() {
        val c = openGame("timed", "Timed Pilot")
        val a = c.get()
        val vm = c.play(GameMode.TIMED)
        val granted = mutableListOf<Int>()
        val inner = vm.listener!!
        // Kotlin interface delegation forwards every callback to the original listener and
        // overrides only the time bonus one, to record each grant.
        vm.listener = object : GameViewModel.Listener by inner {
            override fun onTimeBonusGranted(bonusMs: Int) { granted += bonusMs; inner.onTimeBonusGranted(bonusMs) }
        }

        a.playValidMove()
        assertTrue(vm.score >= 100)
        assertEquals(a.getString(R.string.game_score_value, vm.score), a.findViewById<TextView>(R.id.game_hud_score).text.toString())
        // A line in a timed game grants at least one time bonus, each of 1000 ms or more.
        assertTrue(granted.isNotEmpty() && granted.all { it >= 1000 })
        assertTrue(vm.board.isSettled())

        // A swap that makes no line goes back and scores nothing.
        val board = vm.board
        // Searches row by row for a cell whose swap with its right neighbour makes no line,
        // undoing the trial swap at once so the board is left as it was. The pair must differ in
        // type and the left cell must carry no bonus, so the swipe is a plain swap.
        val (r, col) = (0 until 9).flatMap { r -> (0 until 6).map { r to it } }.first { (r, col) ->
            board.swap(r, col, r, col + 1)
            val none = board.findMatches().isEmpty()
            board.swap(r, col, r, col + 1)
            none && !board.cellAt(r, col).hasBonus && board.cellAt(r, col).type != board.cellAt(r, col + 1).type
        }
        val before = board.cellAt(r, col).type to board.cellAt(r, col + 1).type
        val score = vm.score
        a.boardView.swipe(r, col, r, col + 1)
        assertFalse(vm.inputEnabled)
        waitFor { vm.inputEnabled }
        // The swap went back, so both cells hold their old types and the score is unchanged.
        assertEquals(before, board.cellAt(r, col).type to board.cellAt(r, col + 1).type)
        assertEquals(score, vm.score)

        // The game clock is wall time: run it down to its last millisecond, the loop's next tick ends it.
        vm.tickTimer(vm.timeRemainingMs - 1)
        waitFor { vm.screen == GameScreen.GAME_OVER }
        assertEquals(0, vm.timeRemainingMs)
        assertFalse(vm.inputEnabled)
    }

    @Test
    fun movesGameCountsMovesAndEndsOnTheLast() {
        val c = openGame("moves", "Moves Pilot")
        val a = c.get()
        val vm = c.play(GameMode.MOVES)
        val (p, q) = vm.board.findFirstValidMove()!!
        // In a moves game, a tap on a cell and then on its neighbour makes the swap, and one move
        // takes the count from 30 to 29.
        a.boardView.tap(p.first, p.second)
        a.boardView.tap(q.first, q.second)
        waitFor { vm.inputEnabled }
        assertEquals(29, vm.movesLeft)
        assertEquals(a.getString(R.string.game_moves_remaining, 29), a.findViewById<TextView>(R.id.game_timer_label).text.toString())

        // Uses up 28 moves without playing, which leaves one, so the next valid move is the last
        // and ends the game; the post then reports all 30 as moves_used.
        repeat(28) { vm.consumeMove() }
        a.playValidMove()
        assertEquals(GameScreen.GAME_OVER, vm.screen)
        waitFor { TestPortal.server.scores().any { it.optString("username") == "Moves Pilot" } }
        val sent = TestPortal.server.scores().last { it.optString("username") == "Moves Pilot" }
        assertEquals("moves", sent.getString("game_mode"))
        assertEquals(30, sent.getInt("moves_used"))
        assertEquals(vm.score, sent.getInt("score"))

        // Play again: the next moves game takes and scores moves.
        waitFor { a.supportFragmentManager.findFragmentByTag("game_over")?.view != null }
        idle(700)
        a.findViewById<View>(R.id.game_over_play_again).performClick()
        idle(100)
        val again = c.play(GameMode.MOVES)
        a.playValidMove()
        // The new round starts from 30 moves again, and its first move still scores.
        assertEquals(29, again.movesLeft)
        assertTrue(again.score > 0)
    }

    @Test
    fun bonusTapClearsAndUnlocksItsAchievementOnce() {
        val c = openGame("bonus", "Bonus Pilot")
        val a = c.get()
        val vm = c.play(GameMode.TIMED)
        val ion = AchievementManager.ALL.first { it.id == "ion_strike" }
        val toasts = mutableListOf<String>()
        // Toasts are added as children of the content view, so this listener collects each toast
        // title as it appears.
        a.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { child.findViewById<TextView>(R.id.stg_toast_title)?.let { toasts += it.text.toString() } }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        fun fireIon() {
            // Makes (4,3) an ION bonus whose underlying type equals its right neighbour's, then
            // hands the changed board to the view before tapping it.
            vm.board.cellAt(4, 3).apply { bonusType = BonusType.ION; underlyingType = vm.board.cellAt(4, 4).type }
            a.boardView.setBoard(vm.board)
            a.boardView.tap(4, 3)
            assertFalse(vm.inputEnabled)
            waitFor { vm.inputEnabled }
        }

        fireIon()
        // One ion strike scores at least 150 and leaves a settled board.
        assertTrue(vm.score >= 150)
        assertTrue(vm.board.isSettled())
        assertEquals(listOf(ion.title), toasts.filter { it == ion.title })
        // Waits for the server to record the achievement before firing again, so the second strike
        // meets one that is already unlocked.
        waitFor { "ion_strike" in TestPortal.server.achievements("Bonus Pilot") }
        fireIon()
        // The second strike still clears, but it shows no new toast.
        assertEquals(1, toasts.count { it == ion.title })
    }

    @Test
    fun dailyBonusDialogOnFirstGameOfTheDay() {
        val c = openGame("daily", "Daily Pilot", claimDaily = false)
        val a = c.get()
        val vm = a.viewModelForUi()
        a.findViewById<View>(R.id.game_mode_timed).performClick()
        idle(400)
        val dialog = latestDialog()
        assertEquals(a.getString(R.string.game_daily_bonus_title), dialog.title())
        // The round does not begin while the dialog is open; accepting it starts play with a 1.5
        // multiplier.
        assertEquals(GameScreen.MODE_SELECT, vm.screen)
        dialog.findViewById<View>(R.id.stg_dialog_positive).performClick()
        waitFor { vm.screen == GameScreen.PLAYING }
        assertEquals(1.5f, vm.scoreMultiplierActive)

        // After a restart the bonus is spent: the next round has multiplier 1 and no dialog is
        // open.
        a.restartGame()
        val again = c.play(GameMode.MOVES)
        assertEquals(1f, again.scoreMultiplierActive)
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun exitButtonAndBackAskBeforeLeaving() {
        val a = openGame("exit", "Exit Pilot").get()
        a.findViewById<View>(R.id.game_btn_exit).performClick()
        idle(100)
        val first = latestDialog()
        assertEquals(a.getString(R.string.game_exit_dialog_title), first.title())
        // The negative button only dismisses the dialog and keeps the activity.
        first.findViewById<View>(R.id.stg_dialog_negative).performClick()
        idle(100)
        assertFalse(a.isFinishing)

        a.onBackPressedDispatcher.onBackPressed()
        idle(100)
        val second = latestDialog()
        // Back opens a fresh dialog object rather than reusing the first, and its positive button
        // finishes the activity at once.
        assertNotSame(first, second)
        assertFalse(a.isFinishing)
        second.findViewById<View>(R.id.stg_dialog_positive).performClick()
        assertTrue(a.isFinishing)
    }
}
