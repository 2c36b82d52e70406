/*
 * Robolectric tests of how a game ends. Each test plays into a round, runs the timed clock out
 * through gameOverView, and checks what the results fragment tagged "game_over" shows and what its
 * buttons do. The first test compares the score posted to the TestPortal server, and the result
 * and pilot progress the view model got back, with the rendered texts, then uses play again. The
 * second taps play again while the XP bar still fills. The third posts a score the server refuses.
 * tearDown signs out so TestPortal state does not reach the next test.
 */
package online.velrelin.app.game

import android.view.View
import android.widget.TextView
import online.velrelin.app.R
import online.velrelin.app.TestPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class GameOverTest {

    @After
    fun tearDown() = TestPortal.signOut()

    /**
     * Leaves one millisecond on the clock so the game loop's next tick ends the round. It then
     * waits for the game over screen and for the fragment's view, and idles settleMs so the entry
     * animations run; with settleMs of 0 the view comes back before they have.
     */
    private fun PandoraGameActivity.gameOverView(settleMs: Long = 700): View {
        val vm = viewModelForUi()
        vm.tickTimer(vm.timeRemainingMs - 1)
        waitFor { vm.screen == GameScreen.GAME_OVER }
        waitFor { supportFragmentManager.findFragmentByTag("game_over")?.view != null }
        idle(settleMs)
        return supportFragmentManager.findFragmentByTag("game_over")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun timerEndPostsScoreAndShowsResults() {
        val c = openGame("over", "Over Pilot")
        val a = c.get()
        val vm = c.play(GameMode.TIMED)
        a.playValidMove()
        val v = a.gameOverView()

        // last picks this pilot's newest post, and a timed round sends no moves_used field.
        val sent = TestPortal.server.scores().last { it.optString("username") == "Over Pilot" }
        assertEquals("timed", sent.getString("game_mode"))
        assertEquals(vm.score, sent.getInt("score"))
        assertEquals(vm.maxCombo, sent.getInt("combo_max"))
        assertFalse(sent.has("moves_used"))

        // Both objects come from the server's reply to the score post, so the texts below are
        // checked against what it returned rather than against fixed numbers.
        val result = vm.lastScoreResult!!
        val p = vm.pilotProgress!!
        assertEquals(a.getString(R.string.game_over_pilot, "Over Pilot"), v.text(R.id.game_over_pilot))
        assertEquals(a.getString(R.string.game_over_score, vm.score), v.text(R.id.game_over_score))
        assertEquals(a.getString(R.string.game_over_combo, vm.maxCombo), v.text(R.id.game_over_combo))
        assertEquals(a.getString(R.string.game_over_ranks, result.seasonRank!!, result.rank!!), v.text(R.id.game_over_ranks))
        assertEquals(a.getString(R.string.game_over_level, p.level, p.levelTitle), v.text(R.id.game_over_level))
        // Only the start is compared, since the XP line may carry more text after the gained
        // amount.
        assertTrue(v.text(R.id.game_over_xp_gained).startsWith(a.getString(R.string.game_over_xp_gained, result.xpGained)))
        assertTrue(v.text(R.id.game_over_bests).contains(a.getString(R.string.game_over_games_played, 1)))
        assertTrue(v.shown(R.id.game_over_daily))
        // single also asserts that the pilot appears exactly once on the board, and the pilot's
        // row must end with the you marker.
        val me = vm.leaderboard.single { it.username == "Over Pilot" }
        assertTrue(v.text(R.id.game_over_leaderboard).contains(
            a.getString(R.string.game_leaderboard_row, me.rank, me.username, me.score) + a.getString(R.string.game_leaderboard_you_marker)))

        // Play again must remove the fragment, hide its container and return to the mode choice;
        // the next timed round then starts from score 0.
        v.findViewById<View>(R.id.game_over_play_again).performClick()
        idle(100)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.game_mode_overlay).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.game_over_container).visibility)
        assertNull(a.supportFragmentManager.findFragmentByTag("game_over"))
        assertEquals(0, c.play(GameMode.TIMED).score)
        // The HUD shows the level and daily mission that the score post returned.
        val d = p.dailyMission!!
        val daily = if (d.completed) a.getString(R.string.game_hud_daily_done) else a.getString(R.string.game_hud_daily, d.description, d.progress, d.target)
        assertEquals(a.getString(R.string.game_hud_level, p.level, p.levelTitle), a.findViewById<TextView>(R.id.game_hud_level).text.toString())
        assertEquals(daily, a.findViewById<TextView>(R.id.game_hud_daily).text.toString())
    }

    @Test
    fun playAgainWhileTheXpBarFillsGoesBackToModeChoice() {
        val c = openGame("again", "Again Pilot")
        val a = c.get()
        c.play(GameMode.TIMED)
        a.playValidMove()
        // Frames come only as the clock moves, so the tap lands while the XP bar still fills.
        ShadowChoreographer.setPaused(true)
        a.gameOverView(settleMs = 0).findViewById<View>(R.id.game_over_play_again).performClick()
        // Runs the pending fragment removal now, while frames are still paused, so the check below
        // sees the state right after the tap.
        a.supportFragmentManager.executePendingTransactions()
        idle(1000)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.game_mode_overlay).visibility)
    }

    @Test
    fun rejectedScoreShowsItsReasonAndQuitCloses() {
        val c = openGame("cheat", "Cheat Pilot")
        val a = c.get()
        // The test server refuses this score, so lastScoreResult carries scoreAccepted false and a
        // rejectReason that the view must show.
        c.play(GameMode.TIMED).addScore(600_000)
        val v = a.gameOverView()

        val result = a.viewModelForUi().lastScoreResult!!
        assertFalse(result.scoreAccepted)
        assertTrue(v.shown(R.id.game_over_score_rejected))
        assertEquals(a.getString(R.string.game_score_rejected_server, result.rejectReason), v.text(R.id.game_over_score_rejected))
        // A refused score must not be shown as a new record.
        assertFalse(v.shown(R.id.game_over_new_record))

        // Quit finishes the activity at once, with no confirm dialog and no idle in between.
        v.findViewById<View>(R.id.game_over_quit).performClick()
        assertTrue(a.isFinishing)
    }
}
