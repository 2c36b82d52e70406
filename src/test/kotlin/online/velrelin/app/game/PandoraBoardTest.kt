/*
 * Unit tests of GameBoard's rules and of GameBoardView's touch handling, run under Robolectric so
 * the view can be measured and laid out. Every test starts from board(), which has no lines, so
 * each match, fall or clear a test sees comes only from the cells it changes. The rocket results
 * show a board of 9 rows by 7 columns.
 */
package online.velrelin.app.game

import android.view.View
import online.velrelin.app.game.models.BonusType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PandoraBoardTest {

    /** A board without lines: neighbours in a row differ by 1, in a column by 2 (mod 6). */
    private fun board() = GameBoard().apply {
        for (r in 0 until rows) for (c in 0 until cols) cellAt(r, c).type = (2 * r + c) % 6
    }

    @Test
    fun matchRunsAreWholeAndBonusesBreakThem() {
        val b = board()
        // Row 7 above holds (2+c)%6 and row 8 column 5 holds 3, so the run stays exactly five
        // cells and no vertical line reaches three.
        for (c in 0..4) b.cellAt(8, c).type = 5
        assertEquals(listOf(GameBoard.MatchGroup((0..4).map { 8 to it }.toSet(), 5, GameBoard.Orientation.HORIZONTAL)), b.findMatchGroups())
        // A bomb in the middle splits the run into two pairs, columns 0-1 and 3-4, and neither is
        // long enough to match.
        b.cellAt(8, 2).bonusType = BonusType.BOMB
        assertTrue(b.findMatchGroups().isEmpty())
    }

    @Test
    fun gravityDropsPiecesAndRefillsFromAbove() {
        val b = board()
        val above = (0..5).map { b.cellAt(it, 3).type }
        // Clearing rows 6 to 8 of column 3 leaves a gap of three, so every piece above falls three
        // rows.
        b.clearMatches(setOf(6 to 3, 7 to 3, 8 to 3), emptyList())
        val moves = b.applyGravity()
        assertEquals(above, (3..8).map { b.cellAt(it, 3).type })
        // Moves are listed from the lowest piece up, 5 to 8 first. Then three new pieces entering
        // from row -1 fill rows 2, 1 and 0 in that order.
        assertEquals((0..5).map { GameBoard.FallMove(it, 3, it + 3, 3) }.reversed() + (2 downTo 0).map { GameBoard.FallMove(-1, 3, it, 3) }, moves)
        assertTrue((0..2).all { b.cellAt(it, 3).type in 0..5 })
    }

    @Test
    fun bonusesClearTheirRowColumnOrArea() {
        val b = board()
        // fire reuses one board, so later bonuses act on cells that earlier ones already emptied.
        fun fire(type: BonusType, r: Int, c: Int): Set<Pair<Int, Int>> { b.cellAt(r, c).bonusType = type; return b.activateBonus(r, c) }
        assertEquals((0 until 7).map { 4 to it }.toSet(), fire(BonusType.ROCKET_H, 4, 2))
        assertEquals((0 until 9).map { it to 1 }.toSet(), fire(BonusType.ROCKET_V, 3, 1))
        // A bomb in the corner keeps only the part of its area inside the board: rows 0-1, columns
        // 5-6.
        assertEquals(setOf(0 to 5, 0 to 6, 1 to 5, 1 to 6), fire(BonusType.BOMB, 0, 6))
        assertTrue((0 until 7).all { b.cellAt(4, it).type == GameBoard.EMPTY })
    }

    @Test
    fun boardViewTurnsGesturesIntoRequestsOnlyWhileEnabled() {
        val view = GameBoardView(RuntimeEnvironment.getApplication(), null)
        // At 700 by 900 the cells are exactly 100 pixels with no margin, since min(700/7, 900/9)
        // is 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 700, 900)
        val b = board().apply { cellAt(2, 2).bonusType = BonusType.BOMB }
        view.setBoard(b)
        val calls = mutableListOf<String>()
        view.setGameListener(object : GameBoardView.GameListener {
            override fun onSwapRequested(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int) { calls += "swap $fromRow,$fromCol>$toRow,$toCol" }
            override fun onBonusTapped(row: Int, col: Int) { calls += "bonus $row,$col" }
        })
        // While input is off, neither a swipe nor a tap on the bomb may reach the listener.
        view.setInputEnabled(false)
        view.swipe(5, 5, 5, 6)
        view.tap(2, 2)
        assertEquals(emptyList<String>(), calls)

        view.setInputEnabled(true)
        view.swipe(5, 5, 4, 5)
        view.tap(2, 2)
        // Tapping (7,1) selects it, and (7,3) is not its neighbour, so no swap is asked and the
        // selection moves to (7,3). Then (7,2) is adjacent, which yields the swap from 7,3.
        view.tap(7, 1)
        view.tap(7, 3)
        view.tap(7, 2)
        assertEquals(listOf("swap 5,5>4,5", "bonus 2,2", "swap 7,3>7,2"), calls)
    }
}
