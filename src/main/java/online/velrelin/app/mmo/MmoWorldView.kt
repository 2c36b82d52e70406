/*
 * Renders a world snapshot and turns touches on an on-screen pad into eight-way walk directions.
 * updateState stores a parsed MmoRenderState and schedules onDraw. onDraw centres the camera on
 * the first entity flagged as hero and draws every entity as a circle over a grid that stops above
 * the pad. The pad centre used by directionFromTouch is set only in onSizeChanged. onTouchEvent
 * calls the listener only when the pressed direction changes to a valid index, and
 * parseMmoSnapshot builds the state from the pipe-delimited text.
 */
package online.velrelin.app.mmo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Draws the streamed MMO world and captures the touch D-pad.
 *
 * The view has no game state of its own — it renders whatever [MmoRenderState] it is handed and
 * reports walk directions upward through [WalkListener].
 */
class MmoWorldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Called when the pressed direction changes, with an index `0..7`. */
    fun interface WalkListener { fun onWalkDirection(direction: Int) }

    /**
     * Paints are built once and reused by every onDraw call.
     */
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#233044"); strokeWidth = 1f
    }
    private val heroPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#50DC78"); style = Paint.Style.FILL
    }
    private val entityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#96AACC"); style = Paint.Style.FILL
    }
    private val padPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#283246"); style = Paint.Style.FILL
    }
    private val padBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5A7090"); style = Paint.Style.STROKE; strokeWidth = 3f
    }

    /**
     * Replaced whole by updateState and never mutated in place.
     */
    private var state = MmoRenderState()
    private var listener: WalkListener? = null

    // D-pad geometry; the centre is cached on size change.
    private var padCenterX = 0f
    private var padCenterY = 0f
    private val padSize = 160f
    private val padMargin = 28f
    /**
     * Last direction reported, or -1 when none is held; lets MOVE events within the same sector
     * skip repeat callbacks.
     */
    private var activeDir = -1

    fun setWalkListener(listener: WalkListener?) { this.listener = listener }

    fun updateState(next: MmoRenderState) {
        // invalidate() only schedules a redraw and belongs on the UI thread, so states should be
        // handed over there.
        state = next
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The pad is a 160px square inset 28px from the bottom-left corner, so its centre is (108,
        // h - 108).
        padCenterX = padMargin + padSize / 2f
        padCenterY = h - padMargin - padSize / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#121820"))

        // Background grid above the D-pad area.
        val gridStep = 40f
        var gx = 0f
        while (gx < width) { canvas.drawLine(gx, 0f, gx, height - padSize - padMargin * 2, gridPaint); gx += gridStep }
        var gy = 0f
        while (gy < height - padSize - padMargin * 2) { canvas.drawLine(0f, gy, width.toFloat(), gy, gridPaint); gy += gridStep }

        // Centre the camera on the hero.
        val hero = state.entities.firstOrNull { it.isHero }
        // The hero maps to the centre of the area above the pad; e.g. a 1080x1920 view with the
        // hero at (300, 500) gives an area height of 1704, camX 240, camY 352, and the hero is
        // drawn at (540, 852). With no flagged hero, the world origin lands there instead.
        val camX = width / 2f - (hero?.x ?: 0f)
        val camY = (height - padSize - padMargin * 2) / 2f - (hero?.y ?: 0f)

        for (e in state.entities) {
            val px = e.x + camX
            val py = e.y + camY
            // Entities draw in list order, so later ones cover earlier ones.
            val paint = if (e.isHero) heroPaint else entityPaint
            val r = if (e.isHero) 18f else 12f
            canvas.drawCircle(px, py, r, paint)
        }

        // D-pad base.
        val left = padMargin
        val top = height - padMargin - padSize
        val right = padMargin + padSize
        val bottom = height - padMargin
        canvas.drawRoundRect(left, top, right, bottom, 24f, 24f, padPaint)
        canvas.drawRoundRect(left, top, right, bottom, 24f, 24f, padBorderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dir = directionFromTouch(event.x, event.y)
                if (dir != activeDir) {
                    activeDir = dir
                    // Entering the deadzone or leaving the pad clears activeDir without a
                    // callback.
                    if (dir >= 0) listener?.onWalkDirection(dir)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release only clears activeDir, so the next press reports its direction even if
                // it equals the last one.
                activeDir = -1
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** Maps a touch point to an 8-way direction index, or -1 if inside the deadzone or outside the pad. */
    private fun directionFromTouch(tx: Float, ty: Float): Int {
        val dx = tx - padCenterX
        val dy = ty - padCenterY
        val dist = hypot(dx, dy)
        // Only a ring 24 to 80px from the centre counts, so the rounded square's corners fall
        // outside it.
        if (dist < 24f || dist > padSize / 2f) return -1

        // 0 = up (N), increasing clockwise to 7 (NW).
        val angle = atan2(dy, dx)
        return when {
            angle >= -Math.PI / 8 && angle < Math.PI / 8 -> 2
            angle >= Math.PI / 8 && angle < Math.PI * 3 / 8 -> 3
            angle >= Math.PI * 3 / 8 && angle < Math.PI * 5 / 8 -> 4
            angle >= Math.PI * 5 / 8 && angle < Math.PI * 7 / 8 -> 5
            angle >= Math.PI * 7 / 8 || angle < -Math.PI * 7 / 8 -> 6
            angle >= -Math.PI * 7 / 8 && angle < -Math.PI * 5 / 8 -> 7
            angle >= -Math.PI * 5 / 8 && angle < -Math.PI * 3 / 8 -> 0
            else -> 1
        }
    }
}

/**
 * Parses the pipe-delimited world snapshot string.
 *
 * Layout: `phase|status|worldName|heroId|<skipped>|id,x,y,hero|id,x,y,hero|...`.
 *
 * Malformed input yields an empty world rather than throwing.
 */
fun parseMmoSnapshot(raw: String): MmoRenderState {
    if (raw.isBlank()) return MmoRenderState()
    val parts = raw.split("|")
    // Field 4 is never read.
    if (parts.size < 5) return MmoRenderState()

    val phase = MmoPhase.from(parts[0].toIntOrNull() ?: 0)
    val status = parts[1]
    val worldName = parts[2]
    val heroId = parts[3].toIntOrNull() ?: 0

    val entities = ArrayList<MmoEntity>()
    // Entities start at index 5; e.g. "1|Ready|Vale|7|x|7,10.5,20,1|8,bad,5,0" yields hero 7 at
    // (10.5, 20) and entity 8 at (0, 5).
    for (i in 5 until parts.size) {
        val fields = parts[i].split(",")
        // Entries with under four fields or a non-integer id are dropped, bad coordinates become
        // 0, and only an exact "1" marks a hero.
        if (fields.size < 4) continue
        val id = fields[0].toIntOrNull() ?: continue
        entities += MmoEntity(
            id = id,
            x = fields[1].toFloatOrNull() ?: 0f,
            y = fields[2].toFloatOrNull() ?: 0f,
            isHero = fields[3] == "1",
        )
    }

    return MmoRenderState(
        phase = phase,
        status = status,
        worldName = worldName,
        heroId = heroId,
        entities = entities,
    )
}
