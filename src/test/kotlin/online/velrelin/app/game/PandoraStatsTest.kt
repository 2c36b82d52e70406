package online.velrelin.app.game

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import online.velrelin.app.AppHttpClient
import online.velrelin.app.PandoraStatsBottomSheet
import online.velrelin.app.R
import online.velrelin.app.TestPortal
import online.velrelin.app.game.models.ScoreRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PandoraStatsTest {

    @After
    fun tearDown() {
        TestPortal.signOut()
        TestPortal.use()
    }

    /** Opens the sheet and waits until its loads are done. */
    private fun openSheet(): View {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val sheet = PandoraStatsBottomSheet()
        sheet.show(a.supportFragmentManager, PandoraStatsBottomSheet.TAG)
        waitFor { sheet.view?.findViewById<View>(R.id.pandora_stats_progress)?.visibility == View.GONE }
        return sheet.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun sheetShowsPilotSummaryAndSeasonBoard() {
        TestPortal.signIn("stats")
        TestPortal.server.setNickname("stats", "Stats Pilot", "istoki")
        GameApiClient.postScore(ScoreRequest("Stats Pilot", 1200, 3))
        val v = openSheet()
        val ctx = v.context
        assertEquals(ctx.getString(R.string.pandora_stats_pilot_format, "Stats Pilot"), v.text(R.id.pandora_stats_pilot))
        val p = GameApiClient.fetchProgress("Stats Pilot")!!
        assertEquals(ctx.getString(R.string.pandora_stats_summary_format, 1, 1200, 3, p.level, p.levelTitle), v.text(R.id.pandora_stats_summary))
        val board = v.text(R.id.pandora_stats_leaderboard).lines()
        val month = YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
        assertEquals(ctx.getString(R.string.pandora_stats_season_format, month), board.first())
        assertTrue(board.any { it.endsWith(". Stats Pilot  1200 ←") })
        assertEquals(View.GONE, v.findViewById<View>(R.id.pandora_stats_error).visibility)
    }

    @Test
    fun sheetShowsErrorWhenBothLoadsFail() {
        System.setProperty(AppHttpClient.ORIGIN_PROPERTY, "http://127.0.0.1:9")
        val v = openSheet()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.pandora_stats_error).visibility)
        assertEquals(v.context.getString(R.string.pandora_stats_load_error), v.text(R.id.pandora_stats_error))
        assertEquals(v.context.getString(R.string.pandora_stats_pilot_format, v.context.getString(R.string.game_pilot_fallback)), v.text(R.id.pandora_stats_pilot))
    }
}
