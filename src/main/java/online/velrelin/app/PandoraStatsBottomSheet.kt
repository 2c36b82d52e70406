/*
 * Shows a bottom sheet that fires a light haptic, shows a spinner and loads the player's progress
 * and leaderboard on a private single-thread executor, then posts the finished text to the UI
 * thread. The view binding is non-null only between onCreateView and onDestroyView, so the UI
 * callback checks it before touching any view. The executor lives until onDestroy, where it is
 * shut down.
 */
package online.velrelin.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.concurrent.Executors

import online.velrelin.app.databinding.BottomSheetPandoraStatsBinding
import online.velrelin.app.game.GameApiClient
import online.velrelin.app.game.GameUserSession

class PandoraStatsBottomSheet : BottomSheetDialogFragment() {

    override fun getTheme(): Int = R.style.ThemeOverlay_VelreLin_BottomSheet

    private var _binding: BottomSheetPandoraStatsBinding? = null
    /**
     * Throws if read while _binding is null, so it is only used on the UI thread after the null
     * check in the posted callback.
     */
    private val binding get() = _binding!!
    /**
     * With one worker thread, repeated loads would run one after another rather than side by side.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = BottomSheetPandoraStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StgMessengerHaptics.perform(view, "light")
        // Clears any earlier error and shows the spinner before the background load starts.
        binding.pandoraStatsError.visibility = View.GONE
        binding.pandoraStatsProgress.visibility = View.VISIBLE
        loadStats()
    }

    private fun loadStats() {
        val ctx = requireContext().applicationContext
        // All three network calls and the string building run here, with the application context's
        // strings, since the fragment may be detached by then. The UI thread only assigns the
        // finished text.
        io.execute {
            val username = GameUserSession.resolveUsername(ctx)
            val progress = GameApiClient.fetchProgress(username)
            val leaderboard = GameApiClient.getLeaderboard(10)

            val pilotLine = ctx.getString(R.string.pandora_stats_pilot_format, username)
            // A null progress means the fetch gave nothing, so the summary falls back to the
            // no-progress string.
            val summary = if (progress != null) {
                ctx.getString(
                    R.string.pandora_stats_summary_format,
                    progress.bests.gamesPlayed,
                    progress.bests.bestScore,
                    progress.bests.bestCombo,
                    progress.level,
                    progress.levelTitle,
                )
            } else {
                ctx.getString(R.string.pandora_stats_no_progress)
            }
            // A leaderboard with no rows counts as a failure here. Example: rank 3, user "Ann"
            // with score 1200, while the session name is "ann", gives the row "3. Ann  1200 ←",
            // because the names are compared ignoring case.
            val leaderboardText = if (leaderboard != null && leaderboard.data.isNotEmpty()) {
                // A blank season label falls back to the raw season value.
                val season = ctx.getString(
                    R.string.pandora_stats_season_format,
                    leaderboard.seasonLabel.ifBlank { leaderboard.season },
                )
                val rows = leaderboard.data.joinToString("\n") { row ->
                    val me = if (row.username.equals(username, ignoreCase = true)) " ←" else ""
                    "${row.rank}. ${row.username}  ${row.score}$me"
                }
                "$season\n$rows"
            } else {
                ctx.getString(R.string.game_leaderboard_error)
            }
            // The error shows only when both fetches return null. If progress is null but the
            // leaderboard arrives, no error shows and the summary uses the no-progress text.
            val ok = progress != null || leaderboard != null

            // If the fragment is no longer attached, activity is null and the result is dropped.
            activity?.runOnUiThread {
                // Skips the update once the view is destroyed or the fragment is being removed.
                if (_binding == null || isRemoving) return@runOnUiThread
                binding.pandoraStatsProgress.visibility = View.GONE
                binding.pandoraStatsPilot.text = pilotLine
                binding.pandoraStatsSummary.text = summary
                binding.pandoraStatsLeaderboard.text = leaderboardText
                binding.pandoraStatsError.visibility = if (ok) View.GONE else View.VISIBLE
                if (!ok) binding.pandoraStatsError.setText(R.string.pandora_stats_load_error)
            }
        }
    }

    override fun onDestroyView() {
        // Nulling the binding makes any late UI callback return early instead of writing to
        // detached views.
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // shutdown stops new tasks, but a task that is already running still finishes. Its UI post
        // is covered by the guard in loadStats.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        const val TAG = "pandora_stats_sheet"
    }
}
