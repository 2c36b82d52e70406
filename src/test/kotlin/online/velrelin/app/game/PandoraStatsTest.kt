/*
 * Robolectric tests for PandoraStatsBottomSheet and for how GameApiClient reads a progress reply.
 * The sheet tests sign a user in through TestPortal and post a score through GameApiClient. They
 * then open the sheet in a bare AppCompatActivity and wait until its progress view is GONE. After
 * that they compare its text views with the app's format strings, filled from the same API. Two
 * tests instead point AppHttpClient.ORIGIN_PROPERTY at a local server of their own or at a dead
 * port.
 */
package online.velrelin.app.game

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import online.velrelin.app.AppHttpClient
import online.velrelin.app.PandoraStatsBottomSheet
import online.velrelin.app.R
import online.velrelin.app.TestPortal
import online.velrelin.app.game.models.DailyMission
import online.velrelin.app.game.models.ScoreRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.YearMonth
import java.util.concurrent.ExecutorService
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PandoraStatsTest {

    @After
    fun tearDown() {
        // Runs after every test, including the ones that set AppHttpClient.ORIGIN_PROPERTY to
        // another server, so the next test starts signed out.
        TestPortal.signOut()
        TestPortal.use()
    }

    /** Opens the sheet and waits until its loads are done. */
    private fun openSheet(): View {
        // setup() drives the activity to resumed, so its fragment manager can show a dialog
        // fragment.
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val sheet = PandoraStatsBottomSheet()
        // show() commits later, so sheet.view is still null at first; that is why the wait
        // condition uses safe calls.
        sheet.show(a.supportFragmentManager, PandoraStatsBottomSheet.TAG)
        waitFor { sheet.view?.findViewById<View>(R.id.pandora_stats_progress)?.visibility == View.GONE }
        return sheet.requireView()
    }

    /**
     * Reads a TextView's text as a plain String, so it can be compared with getString results.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun sheetShowsPilotSummaryAndSeasonBoard() {
        TestPortal.signIn("stats")
        TestPortal.server.setNickname("stats", "Stats Pilot", "istoki")
        // One accepted game of 1200 points with combo 3, which is what the summary's 1, 1200 and 3
        // below expect.
        GameApiClient.postScore(ScoreRequest("Stats Pilot", 1200, 3))
        val v = openSheet()
        val ctx = v.context
        assertEquals(ctx.getString(R.string.pandora_stats_pilot_format, "Stats Pilot"), v.text(R.id.pandora_stats_pilot))
        // Level and title come from the API rather than fixed numbers, so this test does not
        // depend on how the level is computed.
        val p = GameApiClient.fetchProgress("Stats Pilot")!!
        assertEquals(ctx.getString(R.string.pandora_stats_summary_format, 1, 1200, 3, p.level, p.levelTitle), v.text(R.id.pandora_stats_summary))
        val board = v.text(R.id.pandora_stats_leaderboard).lines()
        // The board's first line is the season header, with the current month spelled in English.
        val month = YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
        assertEquals(ctx.getString(R.string.pandora_stats_season_format, month), board.first())
        // Only the row's end is checked: the rank before ". " can vary with other rows on the
        // board, and " ←" marks the signed-in pilot.
        assertTrue(board.any { it.endsWith(". Stats Pilot  1200 ←") })
        assertEquals(View.GONE, v.findViewById<View>(R.id.pandora_stats_error).visibility)
    }

    @Test
    fun sheetDismissedWhileLoadingDoesNotFailItsThread() {
        TestPortal.signIn("stats-gone")
        // Collects exceptions thrown on any thread without a handler of its own, such as a load
        // finishing after the dismiss.
        val errors = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val sheet = PandoraStatsBottomSheet()
            sheet.showNow(a.supportFragmentManager, PandoraStatsBottomSheet.TAG)
            // The loads wait for the main thread's cookie read, so they finish after the dismiss.
            val io = PandoraStatsBottomSheet::class.java.getDeclaredField("io").apply { isAccessible = true }.get(sheet) as ExecutorService
            // An empty task gives a Future to wait on once the sheet is gone.
            val loaded = io.submit {}
            sheet.dismissNow()
            waitFor { loaded.isDone }
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Puts back the previous handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun progressReadsTheDailyMissionSentAsFlatFields() {
        // Port 0 lets the system pick a free loopback port; the handler answers with the daily
        // mission as flat daily_* fields rather than a nested object.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/api/game/progress") { ex ->
            val body = JSONObject().put("ok", true).put("daily_type", "score").put("daily_target", 500)
                .put("daily_progress", 120).put("daily_completed", false).put("daily_description", "Score 500 points today")
                .toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            System.setProperty(AppHttpClient.ORIGIN_PROPERTY, "http://127.0.0.1:${http.address.port}")
            val daily = GameApiClient.fetchProgress("Flat Pilot")!!.dailyMission
            // Arguments in order: type, target, progress, completed, description, matching the
            // flat fields sent above.
            assertEquals(DailyMission("score", 500, 120, false, "Score 500 points today"), daily)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun sheetShowsErrorWhenBothLoadsFail() {
        // A loopback port where the connection is expected to fail, so both loads fail.
        System.setProperty(AppHttpClient.ORIGIN_PROPERTY, "http://127.0.0.1:9")
        val v = openSheet()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.pandora_stats_error).visibility)
        assertEquals(v.context.getString(R.string.pandora_stats_load_error), v.text(R.id.pandora_stats_error))
        // With no profile loaded, the pilot line uses the game_pilot_fallback name.
        assertEquals(v.context.getString(R.string.pandora_stats_pilot_format, v.context.getString(R.string.game_pilot_fallback)), v.text(R.id.pandora_stats_pilot))
    }
}
