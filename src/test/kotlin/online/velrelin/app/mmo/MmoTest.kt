/*
 * Robolectric tests for the MMO prototype's client side. They cover parsing a "|"-separated
 * snapshot into MmoRenderState, drawing that state in MmoWorldView and reading pixels back, and
 * walk directions reported by touches on the view's pad. A last test checks that the MMO, login
 * dialog and map editor layouts inflate. Every view test uses worldView(), which measures and lays
 * out the view at exactly 400 by 600 px, and the pixel and touch coordinates below rely on that
 * size.
 */
package online.velrelin.app.mmo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import online.velrelin.app.R
import online.velrelin.app.databinding.ActivityMapEditorBinding
import online.velrelin.app.databinding.ActivityMmoPrototypeBinding
import online.velrelin.app.databinding.DialogMmoLoginBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MmoTest {

    private fun worldView() = MmoWorldView(RuntimeEnvironment.getApplication()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 600)
    }

    @Test
    fun snapshotBecomesStateDrawnAroundTheHero() {
        // Of the four entity entries only the first two come back: "x,1,1,0" has a non-numeric id
        // and "9,1" has too few fields, so both are dropped. A last field of 1 marks the hero,
        // here id 7.
        val state = parseMmoSnapshot("2|Online|Pandora|7|-|8,1000,500,0|7,970,500,1|x,1,1,0|9,1")
        assertEquals(MmoRenderState(MmoPhase.InWorld, "Online", "Pandora", 7, listOf(MmoEntity(8, 1000f, 500f, false), MmoEntity(7, 970f, 500f, true))), state)
        // An unknown phase number, here 42, gives Idle.
        assertEquals(MmoPhase.Idle, parseMmoSnapshot("42|a|b|1|-").phase)

        val view = worldView()
        view.updateState(state)
        val bmp = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The world area ends 216 px above the bottom: the hero sits at (200, 192), the other 30 px right.
        assertEquals(Color.parseColor("#50DC78"), bmp.getPixel(200, 192))
        // The other entity's x is 1000 against the hero's 970: 30 world units land 30 px to the
        // right.
        assertEquals(Color.parseColor("#96AACC"), bmp.getPixel(230, 192))
    }

    @Test
    fun dpadReportsEachDirectionChangeOnce() {
        val view = worldView()
        val dirs = mutableListOf<Int>()
        view.setWalkListener { dirs += it }
        fun touch(action: Int, dx: Float, dy: Float) =
            MotionEvent.obtain(0L, 0L, action, 108f + dx, 492f + dy, 0).also { view.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, 0f, -50f)
        touch(MotionEvent.ACTION_MOVE, 0f, -60f)
        touch(MotionEvent.ACTION_MOVE, 50f, 0f)
        touch(MotionEvent.ACTION_UP, 50f, 0f)
        touch(MotionEvent.ACTION_DOWN, 50f, 0f)
        // Up (0) is reported once, and the second move further up adds nothing. Right (2) is
        // reported on the move. The release adds nothing, and a new press in the same spot reports
        // 2 again.
        assertEquals(listOf(0, 2, 2), dirs)
    }

    @Test
    fun mmoAndMapEditorLayoutsInflate() {
        // Wraps the application in the app theme so AppCompat-based views in these layouts can
        // inflate.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_VelreLin))
        ActivityMmoPrototypeBinding.inflate(inflater).mmoWorldView.updateState(MmoRenderState())
        DialogMmoLoginBinding.inflate(inflater).mmoLoginInput.setText("pilot")
        ActivityMapEditorBinding.inflate(inflater).mapEditorView.invalidate()
    }
}
