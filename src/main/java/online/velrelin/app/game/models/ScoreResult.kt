package online.velrelin.app.game.models

/**
 * スコア送信の結果。
 *  - ok                : 送信に成功したか
 *  - rank              : 順位
 *  - seasonRank        : シーズン順位
 *  - season            : 現在のシーズン ID
 *  - xpGained          : 今回の加算 XP
 *  - progress          : 反映後の pilot 進捗
 *  - dailyJustCompleted: 今回デイリーを達成したか
 *  - newBestScore      : 今回のスコアでベストを更新したか
 *  - newBestCombo      : 今回のコンボでベストを更新したか
 */
data class ScoreResult(
    val ok: Boolean,
    val rank: Int?,
    val seasonRank: Int?,
    val season: String,
    val xpGained: Int,
    val progress: PilotProgress,
    val dailyJustCompleted: Boolean,
    val newBestScore: Boolean,
    val newBestCombo: Boolean,
    // スコアが受理されなかった時 false。理由は rejectReason
    val scoreAccepted: Boolean = true,
    val rejectReason: String? = null
)
