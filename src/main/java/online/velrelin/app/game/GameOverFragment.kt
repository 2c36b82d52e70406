/*
 * Fills the end-of-run screen from the view model exposed by the hosting PandoraGameActivity, then
 * wires the replay and quit buttons back to that activity. onViewCreated sets the summary lines
 * and the score-rejected or new-record banners from the last score result. It then hands off to
 * three render helpers, for ranks, pilot progress and the leaderboard. All of them write through
 * the view binding, which exists only between onCreateView and onDestroyView, so the XP bar
 * animation, which can outlive that window, reads the nullable backing field instead.
 */
package online.velrelin.app.game

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import online.velrelin.app.R
import online.velrelin.app.databinding.FragmentGameOverBinding
import online.velrelin.app.game.models.PilotProgress
import online.velrelin.app.game.models.ScoreResult

/**
 * Фрагмент экрана окончания игры.
 */
class GameOverFragment : Fragment() {
    
    /**
     * Non-null only while the view exists; it is set in onCreateView and cleared in onDestroyView
     * so the fragment does not keep the view hierarchy after it is torn down.
     */
    private var _binding: FragmentGameOverBinding? = null
    /**
     * Throws if read outside that window, so callbacks that can fire after onDestroyView must not
     * use it.
     */
    private val binding get() = _binding!!
    
    companion object {
        /**
         * No arguments are passed; everything shown is read from the activity's view model when
         * the view is created.
         */
        fun newInstance(): GameOverFragment {
            return GameOverFragment()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentGameOverBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The cast throws ClassCastException if any other activity hosts this fragment; the view
        // model and both button actions depend on it.
        val activity = requireActivity() as PandoraGameActivity
        val viewModel = activity.viewModelForUi()
        
        binding.gameOverPilot.text = getString(R.string.game_over_pilot, viewModel.pilotName)
        binding.gameOverScore.text = getString(R.string.game_over_score, viewModel.score)
        binding.gameOverCombo.text = getString(R.string.game_over_combo, viewModel.maxCombo)
        
        // The when has no else branch, so the compiler requires every GameMode value to be listed
        // here.
        binding.gameOverMode.text = when (viewModel.gameMode) {
            GameMode.MOVES -> getString(R.string.game_over_mode_moves)
            GameMode.TIMED -> getString(R.string.game_over_mode_timed)
        }
        
        // A null result takes the accepted path of the banner logic below, so the rejection
        // warning stays hidden when there is no result.
        val lastResult = viewModel.lastScoreResult
        
        // Показываем предупреждение о недействительном счёте
        if (lastResult != null && !lastResult.scoreAccepted) {
            binding.gameOverScoreRejected.visibility = View.VISIBLE
            // With a reason, the message embeds it; a null reason falls back to the generic
            // rejection text.
            binding.gameOverScoreRejected.text = lastResult.rejectReason?.let {
                getString(R.string.game_score_rejected_server, it)
            } ?: getString(R.string.game_score_rejected)
            binding.gameOverNewRecord.visibility = View.GONE
        } else {
            binding.gameOverScoreRejected.visibility = View.GONE
        }
        
        // Net effect: the record banner shows only when a result exists, was accepted and has
        // newBestScore set. A null result fails the second test and a rejected one fails the
        // first.
        if ((lastResult == null || lastResult.scoreAccepted) && lastResult?.newBestScore == true) {
            binding.gameOverNewRecord.visibility = View.VISIBLE
            // Starts at 60% size and scales to full size over 500 ms.
            binding.gameOverNewRecord.scaleX = 0.6f
            binding.gameOverNewRecord.scaleY = 0.6f
            binding.gameOverNewRecord.animate().scaleX(1f).scaleY(1f).setDuration(500).start()
        } else {
            binding.gameOverNewRecord.visibility = View.GONE
        }
        
        renderRanks(viewModel)
        // With no result the XP gain is 0, so the bar starts at its final value without a visible
        // sweep and the gained line is hidden.
        renderProgress(viewModel.pilotProgress, lastResult?.xpGained ?: 0, lastResult)
        renderLeaderboard(viewModel)
        
        binding.gameOverPlayAgain.setOnClickListener { activity.restartGame() }
        binding.gameOverQuit.setOnClickListener { activity.finish() }
    }
    
    /**
     * Показывает позицию в сезонном рейтинге и таблице игрока.
     */
    private fun renderRanks(viewModel: GameViewModel) {
        val seasonRank = viewModel.seasonRank
        val playerRank = viewModel.playerRank
        
        // A player rank alone is not enough: without a season rank the whole line is hidden, even
        // if playerRank is set.
        when {
            seasonRank != null && playerRank != null -> {
                binding.gameOverRanks.visibility = View.VISIBLE
                binding.gameOverRanks.text = getString(
                    R.string.game_over_ranks,
                    seasonRank,
                    playerRank
                )
            }
            seasonRank != null -> {
                binding.gameOverRanks.visibility = View.VISIBLE
                binding.gameOverRanks.text = getString(
                    R.string.game_over_ranks_season_only,
                    seasonRank
                )
            }
            else -> {
                binding.gameOverRanks.visibility = View.GONE
            }
        }
    }

    /**
     * Заполняет блоки уровня, XP-бара, рекордов и ежедневной миссии.
     */
    private fun renderProgress(progress: PilotProgress?, xpGained: Int, result: ScoreResult?) {
        // Without progress, every level, XP, bests and daily view is hidden and the rest of this
        // method is skipped.
        if (progress == null) {
            binding.gameOverLevel.visibility = View.GONE
            binding.gameOverXpBar.visibility = View.GONE
            binding.gameOverXpText.visibility = View.GONE
            binding.gameOverXpGained.visibility = View.GONE
            binding.gameOverBests.visibility = View.GONE
            binding.gameOverDailyHeader.visibility = View.GONE
            binding.gameOverDaily.visibility = View.GONE
            return
        }

        binding.gameOverLevel.visibility = View.VISIBLE
        binding.gameOverLevel.text = getString(
            R.string.game_over_level,
            progress.level,
            progress.levelTitle,
        )

        // Горизонтальный бар прогресса: анимируем прирост XP за забег.
        binding.gameOverXpBar.visibility = View.VISIBLE
        // A zero or negative requirement would leave the bar with no range, so it is floored at 1;
        // the same value is printed as the denominator below.
        val max = progress.xpForNextLevel.coerceAtLeast(1)
        binding.gameOverXpBar.max = max
        // Worked example: with max 175, xpIntoLevel 120 and xpGained 40, the bar sweeps from 80 to
        // 120. With into 30 and gained 90, the start clamps to 0 instead of going negative.
        val currentProgress = progress.xpIntoLevel.coerceIn(0, max)
        val startProgress = (currentProgress - xpGained).coerceAtLeast(0)
        binding.gameOverXpBar.progress = startProgress
        ValueAnimator.ofInt(startProgress, currentProgress).apply {
            duration = 800L
            // The view may be destroyed within the 800 ms; later frames then find no binding.
            addUpdateListener { _binding?.gameOverXpBar?.progress = it.animatedValue as Int }
            start()
        }
        binding.gameOverXpText.visibility = View.VISIBLE
        // The text shows the unclamped xpIntoLevel against the floored max, so it can differ from
        // the bar when the value lies outside 0..max.
        binding.gameOverXpText.text = getString(
            R.string.game_over_xp,
            progress.xpIntoLevel,
            max,
        )

        if (xpGained > 0) {
            binding.gameOverXpGained.visibility = View.VISIBLE
            // The bonus suffix is added only when the result reports that the daily mission was
            // completed this run.
            val dailyBonus = if (result?.dailyJustCompleted == true) {
                getString(R.string.game_over_xp_daily_bonus)
            } else ""
            binding.gameOverXpGained.text =
                getString(R.string.game_over_xp_gained, xpGained) + dailyBonus
        } else {
            binding.gameOverXpGained.visibility = View.GONE
        }

        // Рекорды. Новый рекорд помечаем меткой в строке.
        val bests = progress.bests
        val newScore = result?.newBestScore == true
        val newCombo = result?.newBestCombo == true
        // The same label fills the spare format slot of both the best-score and best-combo lines;
        // an empty string leaves that slot blank when no record was set.
        val recordLabel = getString(R.string.game_record_new)
        binding.gameOverBests.visibility = View.VISIBLE
        binding.gameOverBests.text = listOf(
            getString(
                R.string.game_over_best_score,
                bests.bestScore,
                if (newScore) recordLabel else "",
            ),
            getString(
                R.string.game_over_best_combo,
                bests.bestCombo,
                if (newCombo) recordLabel else "",
            ),
            getString(R.string.game_over_games_played, bests.gamesPlayed),
        ).joinToString("\n")

        // Ежедневная миссия.
        val mission = progress.dailyMission
        if (mission == null) {
            binding.gameOverDailyHeader.visibility = View.GONE
            binding.gameOverDaily.visibility = View.GONE
        } else {
            binding.gameOverDailyHeader.visibility = View.VISIBLE
            binding.gameOverDaily.visibility = View.VISIBLE
            // Completed missions use the OK timer colour and unfinished ones reset to the main
            // text colour. Setting a colour in both branches means no earlier colour is left on
            // the view.
            val okColor = ContextCompat.getColor(requireContext(), R.color.sg_timer_ok)
            if (mission.completed) {
                binding.gameOverDaily.text = getString(
                    R.string.game_daily_completed,
                    mission.description,
                )
                binding.gameOverDaily.setTextColor(okColor)
            } else {
                binding.gameOverDaily.text = getString(
                    R.string.game_daily_progress,
                    mission.description,
                    mission.progress,
                    mission.target,
                )
                binding.gameOverDaily.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.sg_text_main)
                )
            }
        }
    }
    
    /**
     * Отрисовывает таблицу лидеров, выделяя текущего игрока отдельным цветом.
     */
    private fun renderLeaderboard(viewModel: GameViewModel) {
        // Falls back to the raw season when the display label is blank; if both are blank, the
        // generic header is used.
        val seasonLabel = viewModel.seasonLabel.ifBlank { viewModel.season }
        val header = binding.gameOverLeaderboardHeader
        header.text = if (seasonLabel.isNotBlank()) {
            getString(R.string.game_leaderboard_season_header, seasonLabel.uppercase())
        } else {
            getString(R.string.game_leaderboard_header)
        }
        
        val entries = viewModel.leaderboard
        
        // An empty list shows the error text, so an empty board and a failed load look the same;
        // the header above is still set.
        if (entries.isEmpty()) {
            binding.gameOverLeaderboard.text = getString(R.string.game_leaderboard_error)
            return
        }
        
        val accentColor = ContextCompat.getColor(requireContext(), R.color.sg_text_accent)
        val highlightColor = ContextCompat.getColor(requireContext(), R.color.sg_cell_selected)
        
        val sb = SpannableStringBuilder()
        for (entry in entries) {
            val line = getString(R.string.game_leaderboard_row, entry.rank, entry.username, entry.score)
            // Rows are matched to the pilot by case-insensitive name, so every row with a matching
            // username is highlighted.
            val isCurrentPlayer = entry.username.equals(viewModel.pilotName, ignoreCase = true)
            // start is taken before appending, so the spans cover the row text and the you-marker
            // but not the trailing newline.
            val start = sb.length
            sb.append(line)
            if (isCurrentPlayer) {
                sb.append(getString(R.string.game_leaderboard_you_marker))
                val end = sb.length
                // EXCLUSIVE_EXCLUSIVE keeps the spans from spreading onto the newline and the row
                // appended after it.
                sb.setSpan(ForegroundColorSpan(accentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(object : BackgroundColorSpan(highlightColor) {}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            sb.append('\n')
        }
        // trim drops the newline left after the last row.
        binding.gameOverLeaderboard.text = sb.trim()
    }
    
    override fun onDestroyView() {
        // Cleared before super so nothing holds the destroyed views; later frames of the XP
        // animator then find null and leave the bar alone.
        _binding = null
        super.onDestroyView()
    }
}
