package online.velrelin.app.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import online.velrelin.app.R
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

/**
 * Draws the board it is handed and turns swipes and taps into [GameListener] calls.
 *
 * setBoard copies the board into [shown], so the pieces on screen only change through setBoard and
 * the animations, while the game thread already works on the next state. Every call here and every
 * onEnd runs on the main thread.
 */
class GameBoardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface GameListener {
        fun onSwapRequested(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int)
        fun onBonusTapped(row: Int, col: Int)
    }

    private var listener: GameListener? = null
    private var source: GameBoard? = null
    private val shown = GameBoard()
    private var hint: Pair<Pair<Int, Int>, Pair<Int, Int>>? = null
    private var inputEnabled = true
    private var selected: Pair<Int, Int>? = null

    // Touch: the cell under ACTION_DOWN, and whether this gesture already asked for a swap.
    private var down: Pair<Int, Int>? = null
    private var downX = 0f
    private var downY = 0f
    private var swiped = false

    // Animation state: the fraction of the running move, the sliding pair, the shrinking cells,
    // the rows each landed piece still has to fall, and the flash level of matched cells.
    private var progress = 1f
    private var sliding: Pair<Pair<Int, Int>, Pair<Int, Int>>? = null
    private var clearing: Set<Pair<Int, Int>> = emptySet()
    private var falling: Map<Pair<Int, Int>, Int> = emptyMap()
    private var flash = 0f

    private var cellSize = 0f
    private var left = 0f
    private var top = 0f

    private val drawables = HashMap<Int, Drawable?>()
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.sg_cell_normal) }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.sg_cell_selected) }
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.sg_accent_cyan); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val bonusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.sg_cell_border); style = Paint.Style.STROKE; strokeWidth = 3f
    }

    fun setGameListener(listener: GameListener) { this.listener = listener }

    /** The selection is dropped, because copyTypesTo resets the selected flags. */
    fun setBoard(board: GameBoard) {
        source = board
        board.copyTypesTo(shown)
        selected = null
        invalidate()
    }

    fun setHintCells(cells: Pair<Pair<Int, Int>, Pair<Int, Int>>?) {
        hint = cells
        invalidate()
    }

    fun setInputEnabled(enabled: Boolean) {
        inputEnabled = enabled
        if (!enabled) select(null)
    }

    /** Slides the two pieces into each other's place; the shown board stays swapped afterwards. */
    fun animateSwap(r1: Int, c1: Int, r2: Int, c2: Int, onEnd: () -> Unit) {
        sliding = (r1 to c1) to (r2 to c2)
        play(180L) {
            shown.swap(r1, c1, r2, c2)
            sliding = null
            onEnd()
        }
    }

    /** The shown pieces are still swapped after animateSwap, so sliding them again puts them back. */
    fun animateBounceBack(r1: Int, c1: Int, r2: Int, c2: Int, onEnd: () -> Unit) = animateSwap(r1, c1, r2, c2, onEnd)

    /** Shrinks the cells away and leaves them empty. */
    fun animateClear(cells: Set<Pair<Int, Int>>, onEnd: () -> Unit) {
        clearing = cells
        play(200L) {
            for ((r, c) in cells) shown.cellAt(r, c).apply { type = GameBoard.EMPTY; clearBonus(); isMatched = false }
            clearing = emptySet()
            onEnd()
        }
    }

    /**
     * The board given to setBoard already holds the settled pieces, so they are shown at once and
     * drawn falling into place. New pieces (fromRow -1) drop from above by as many rows as were
     * refilled in their column.
     */
    fun animateFall(moves: List<GameBoard.FallMove>, onEnd: () -> Unit) {
        source?.copyTypesTo(shown)
        val refilled = moves.filter { it.fromRow < 0 }.groupingBy { it.toCol }.eachCount()
        falling = moves.associate { m ->
            (m.toRow to m.toCol) to if (m.fromRow < 0) refilled.getValue(m.toCol) else m.toRow - m.fromRow
        }
        play(250L) {
            falling = emptyMap()
            onEnd()
        }
    }

    fun flashMatchCells(cells: Set<Pair<Int, Int>>) {
        for ((r, c) in cells) shown.cellAt(r, c).isMatched = true
        ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 280L
            addUpdateListener { flash = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun play(durationMs: Long, onEnd: () -> Unit) {
        progress = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { progress = it.animatedFraction; invalidate() }
            doOnEnd { progress = 1f; invalidate(); onEnd() }
            start()
        }
    }

    private fun select(cell: Pair<Int, Int>?) {
        selected?.let { (r, c) -> shown.cellAt(r, c).isSelected = false }
        selected = cell
        cell?.let { (r, c) -> shown.cellAt(r, c).isSelected = true }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Square cells, the board centred in the view.
        cellSize = min(w.toFloat() / shown.cols, h.toFloat() / shown.rows)
        left = (w - cellSize * shown.cols) / 2f
        top = (h - cellSize * shown.rows) / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (source == null) return
        val s = cellSize
        val pad = s * 0.08f
        for (r in 0 until shown.rows) for (c in 0 until shown.cols) {
            val x0 = left + c * s
            val y0 = top + r * s
            canvas.drawRoundRect(x0 + 1f, y0 + 1f, x0 + s - 1f, y0 + s - 1f, s / 6f, s / 6f, if (shown.cellAt(r, c).isSelected) selectedPaint else cellPaint)
        }
        for (r in 0 until shown.rows) for (c in 0 until shown.cols) {
            val cell = shown.cellAt(r, c)
            if (cell.type == GameBoard.EMPTY && !cell.hasBonus) continue
            var x = left + c * s
            var y = top + r * s
            sliding?.let { (a, b) ->
                val other = if (a == (r to c)) b else if (b == (r to c)) a else null
                if (other != null) {
                    x += (other.second - c) * s * progress
                    y += (other.first - r) * s * progress
                }
            }
            falling[r to c]?.let { y -= it * s * (1f - progress) }
            val inset = if ((r to c) in clearing) pad + (s / 2f - pad) * progress else pad
            if (cell.isMatched && flash > 0f) {
                flashPaint.alpha = (flash * 160).toInt()
                canvas.drawRoundRect(x + 1f, y + 1f, x + s - 1f, y + s - 1f, s / 6f, s / 6f, flashPaint)
            }
            val res = GameItems.drawableFor(cell.type, cell.bonusType)
            drawables.getOrPut(res) { ContextCompat.getDrawable(context, res) }?.let {
                it.setBounds((x + inset).toInt(), (y + inset).toInt(), (x + s - inset).toInt(), (y + s - inset).toInt())
                it.draw(canvas)
            }
            if (cell.hasBonus) canvas.drawCircle(x + s / 2f, y + s / 2f, s / 2f - pad / 2f, bonusPaint)
        }
        hint?.let { (a, b) ->
            for ((r, c) in listOf(a, b)) canvas.drawRoundRect(left + c * s + 2f, top + r * s + 2f, left + (c + 1) * s - 2f, top + (r + 1) * s - 2f, s / 6f, s / 6f, hintPaint)
        }
    }

    private fun cellAt(x: Float, y: Float): Pair<Int, Int>? {
        if (cellSize <= 0f) return null
        val r = ((y - top) / cellSize).toInt()
        val c = ((x - left) / cellSize).toInt()
        return if (y >= top && x >= left && r < shown.rows && c < shown.cols) r to c else null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!inputEnabled || source == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                down = cellAt(event.x, event.y) ?: return false
                downX = event.x
                downY = event.y
                swiped = false
            }
            MotionEvent.ACTION_MOVE -> {
                val (r, c) = down ?: return true
                val dx = event.x - downX
                val dy = event.y - downY
                // A drag of a third of a cell is a swipe towards the neighbour on its main axis.
                if (swiped || maxOf(abs(dx), abs(dy)) < cellSize / 3f) return true
                swiped = true
                val tr = if (abs(dy) > abs(dx)) r + sign(dy).toInt() else r
                val tc = if (abs(dy) > abs(dx)) c else c + sign(dx).toInt()
                if (tr in 0 until shown.rows && tc in 0 until shown.cols) {
                    select(null)
                    listener?.onSwapRequested(r, c, tr, tc)
                }
            }
            MotionEvent.ACTION_UP -> {
                val cell = down
                down = null
                if (cell == null || swiped) return true
                performClick()
                tap(cell.first, cell.second)
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }

    /**
     * A tap next to the selected cell swaps the two; otherwise a tap on a bonus fires it, and any
     * other tap selects the cell, or drops the selection when it is the selected one.
     */
    private fun tap(r: Int, c: Int) {
        val sel = selected
        when {
            sel != null && shown.isAdjacent(sel.first, sel.second, r, c) -> {
                select(null)
                listener?.onSwapRequested(sel.first, sel.second, r, c)
            }
            shown.cellAt(r, c).hasBonus -> {
                select(null)
                listener?.onBonusTapped(r, c)
            }
            else -> select(if (sel == (r to c)) null else r to c)
        }
    }
}
