/*
 * Keeps a rows×cols grid of Cell objects and runs the Match-3 turn logic on it. That logic covers
 * a random start without ready matches, swapping, finding runs of three or more, scoring, choosing
 * bonus pieces, clearing, gravity and bonus activation. Cells holding a bonus never join a run.
 * clearMatches, activateBonus and activateBonusCombo leave cleared cells at EMPTY, and only
 * applyGravity compacts columns and refills those holes, so it has to run after them. The grid
 * starts with every type at 0 until fillInitial is called.
 */
package online.velrelin.app.game

import kotlin.random.Random
import online.velrelin.app.game.models.BonusType
import online.velrelin.app.game.models.Cell

// ============================================================================
// GameBoard — логическая модель поля для Match-3.
// Не зависит от Compose. 9×7.
// grid[row][col], row 0 = верх экрана.
// ============================================================================

class GameBoard(val cols: Int = COLS, val rows: Int = ROWS) {

    /**
     * COLS and ROWS are the default sizes. EMPTY marks a cleared cell; it is negative, so it never
     * equals a regular type picked from 0 until REGULAR_TYPE_COUNT.
     */
    companion object {
        const val COLS = 7
        const val ROWS = 9
        const val EMPTY = -2
    }

    /**
     * Indexed as grid[row][col]. Each Cell here is the same object for the board's whole life;
     * only its fields are rewritten.
     */
    private val grid = Array(rows) { r -> Array(cols) { c -> Cell(r, c, 0) } }

    /**
     * Returns the live Cell, so any change the caller makes to it changes the board.
     */
    fun cellAt(row: Int, col: Int): Cell = grid[row][col]

    /**
     * Copies only type, bonusType and underlyingType, and resets the matched and selected flags.
     * target must be at least as large in both dimensions, or indexing throws.
     */
    fun copyTypesTo(target: GameBoard) {
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val src = grid[r][c]
                val dst = target.grid[r][c]
                dst.type = src.type
                dst.bonusType = src.bonusType
                dst.underlyingType = src.underlyingType
                dst.isMatched = false
                dst.isSelected = false
            }
        }
    }

    /**
     * Fills row by row from the top-left, so when each cell is picked, the cells to its left and
     * above are already set.
     */
    fun fillInitial(random: Random = Random) {
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                grid[r][c].type = pickTypeAvoidingNeighbors(r, c, random)
                grid[r][c].clearBonus()
                grid[r][c].isMatched = false
                grid[r][c].isSelected = false
            }
        }
        // После чистого заполнения запускаем авторазрешение любых стартовых матчей,
        // чтобы игрок не видел сразу готовых к взрыву групп.
        var guard = 0
        // Re-rolls matched cells until none remain. The cap of 500 passes bounds the loop; if the
        // cap is reached, a match may stay on the board.
        while (findMatches().isNotEmpty() && guard < 500) {
            resolveConflictsOnly(random)
            guard++
        }
    }

    /**
     * Forbids the type of the two cells to the left if they are equal, and likewise the two cells
     * above. This keeps the new cell from ending a run of three at this position. Example: the row
     * so far reads 2,2 → type 2 is excluded. Cells to the right and below are not checked. At most
     * two types are removed, and random() throws if the list ends up empty.
     */
    private fun pickTypeAvoidingNeighbors(row: Int, col: Int, random: Random): Int {
        val bad = mutableSetOf<Int>()
        if (col >= 2 && grid[row][col - 1].type == grid[row][col - 2].type) {
            if (!grid[row][col - 1].hasBonus) bad.add(grid[row][col - 1].type)
        }
        if (row >= 2 && grid[row - 1][col].type == grid[row - 2][col].type) {
            if (!grid[row - 1][col].hasBonus) bad.add(grid[row - 1][col].type)
        }
        return (0 until GameItems.REGULAR_TYPE_COUNT).filter { it !in bad }.random(random)
    }

    /**
     * findMatches is evaluated once per pass, so cells re-rolled here are checked again only on
     * the next pass of the fillInitial loop.
     */
    private fun resolveConflictsOnly(random: Random) {
        for ((r, c) in findMatches()) {
            grid[r][c].type = pickTypeAvoidingNeighbors(r, c, random)
            grid[r][c].clearBonus()
        }
    }

    /**
     * Exchanges the three piece fields but leaves the matched and selected flags at their
     * positions. Adjacency is not checked. A second identical call restores the board, which
     * wouldMatchAfterSwap relies on.
     */
    fun swap(r1: Int, c1: Int, r2: Int, c2: Int) {
        val tmp = grid[r1][c1].type
        val tb = grid[r1][c1].bonusType
        val tu = grid[r1][c1].underlyingType
        grid[r1][c1].type = grid[r2][c2].type
        grid[r1][c1].bonusType = grid[r2][c2].bonusType
        grid[r1][c1].underlyingType = grid[r2][c2].underlyingType
        grid[r2][c2].type = tmp
        grid[r2][c2].bonusType = tb
        grid[r2][c2].underlyingType = tu
    }

    /** Группа совпадений: набор клеток с длиной и ориентацией. */
    data class MatchGroup(val cells: Set<Pair<Int, Int>>, val length: Int, val orientation: Orientation)
    enum class Orientation { HORIZONTAL, VERTICAL }

    /** Все клетки, входящие в матчи ≥3 (по всем группам). */
    fun findMatches(): Set<Pair<Int, Int>> {
        // A cell in both a horizontal and a vertical run appears once.
        return findMatchGroups().flatMap { it.cells }.toSet()
    }

    /**
     * Scans each row left to right, then each column top to bottom, and records every maximal run
     * of equal type with length ≥3. A corner cell of an L or T shape therefore belongs to one
     * horizontal and one vertical group.
     */
    fun findMatchGroups(): List<MatchGroup> {
        val groups = mutableListOf<MatchGroup>()
        // Горизонтали
        for (r in 0 until rows) {
            var c = 0
            while (c < cols) {
                // A bonus cell breaks a run and is never part of one.
                if (grid[r][c].hasBonus) { c++; continue }
                val t = grid[r][c].type
                var len = 1
                while (c + len < cols && !grid[r][c + len].hasBonus && grid[r][c + len].type == t) len++
                if (len >= 3) {
                    val cs = (0 until len).map { r to (c + it) }.toSet()
                    groups.add(MatchGroup(cs, len, Orientation.HORIZONTAL))
                }
                // Jumps past the whole run, so five in a row give one group of length 5, not three
                // overlapping groups. Example: A A A A B → one group over cols 0–3, and the scan
                // resumes at col 4.
                c += len
            }
        }
        // Вертикали
        for (c in 0 until cols) {
            var r = 0
            while (r < rows) {
                if (grid[r][c].hasBonus) { r++; continue }
                val t = grid[r][c].type
                var len = 1
                while (r + len < rows && !grid[r + len][c].hasBonus && grid[r + len][c].type == t) len++
                if (len >= 3) {
                    val cs = (0 until len).map { (r + it) to c }.toSet()
                    groups.add(MatchGroup(cs, len, Orientation.VERTICAL))
                }
                r += len
            }
        }
        return groups
    }

    /**
     * Each group scores 100 for length 3, 250 for 4 and 500 for 5 or more, times the multiplier. A
     * multiplier of 0 or less counts as 1. Example: a 3-group and a 4-group with combo 2 →
     * (100+250)×2 = 700.
     */
    fun scoreForGroups(groups: List<MatchGroup>, comboMultiplier: Int): Int {
        return groups.sumOf { g ->
            val base = when {
                g.length >= 5 -> 500
                g.length == 4 -> 250
                else -> 100
            }
            base * comboMultiplier.coerceAtLeast(1)
        }
    }

    /** Описывает бонус, создаваемый в матче. */
    data class BonusSpawn(val row: Int, val col: Int, val type: BonusType, val underlyingType: Int = 0)

    /**
     * Определяет, какие бонусы создать для набора групп, лежащих в одном ХОДЕ.
     * Правила:
     * - L/T (горизонтальная + вертикальная с общей клеткой) → Бомба на клетке пересечения.
     * - 5+ в строке/столбце → Ион. В underlyingType — базовый тип цвета
     *   (доминант в группе).
     * - 4 в строке/столбце → ракета (Rocket_H для горизонтали, Rocket_V для вертикали).
     *
     * pivot — место для спауна (если задано и в группе, используем его;
     * иначе центральная клетка матча).
     */
    fun bonusSpawnsForGroups(
        groups: List<MatchGroup>,
        pivot: Pair<Int, Int>?
    ): List<BonusSpawn> {
        /**
         * Returns early on no groups. Otherwise spawns are keyed by cell, so a later spawn on the
         * same cell replaces an earlier one. Groups of length 3 spawn nothing unless they form an
         * L/T.
         */
        if (groups.isEmpty()) return emptyList()
        val spawns = mutableMapOf<Pair<Int, Int>, BonusSpawn>()
        val ltCentre = detectLtBombPosition(groups)
        for (g in groups) {
            when {
                g.length >= 5 -> {
                    val cell = pickSpawnCell(g, pivot)
                    val under = dominantTypeInCells(g.cells)
                    spawns[cell] = BonusSpawn(cell.first, cell.second, BonusType.ION, under)
                }
                g.length == 4 -> {
                    val cell = pickSpawnCell(g, pivot)
                    val type = if (g.orientation == Orientation.HORIZONTAL) BonusType.ROCKET_H
                               else BonusType.ROCKET_V
                    spawns[cell] = BonusSpawn(cell.first, cell.second, type)
                }
            }
        }
        if (ltCentre != null) {
            // Written after the loop, so the bomb overrides any ion or rocket chosen for the
            // crossing cell.
            spawns[ltCentre] = BonusSpawn(ltCentre.first, ltCentre.second, BonusType.BOMB)
        }
        return spawns.values.toList()
    }

    /**
     * Пересекаются ли H-группа и V-группа в одной клетке (т.е. L/T-фигура)?
     * Возвращаем клетку пересечения или null.
     */
    private fun detectLtBombPosition(groups: List<MatchGroup>): Pair<Int, Int>? {
        // Returns the crossing of the first H/V pair, in list order, that shares exactly one cell.
        // With both lengths at least 3, the union is at least 3+3−1 = 5. Other crossings in the
        // same groups get no bomb.
        val hGroups = groups.filter { it.orientation == Orientation.HORIZONTAL && it.length >= 3 }
        val vGroups = groups.filter { it.orientation == Orientation.VERTICAL && it.length >= 3 }
        for (h in hGroups) for (v in vGroups) {
            val common = h.cells.intersect(v.cells)
            if (common.size == 1) {
                val pos = common.first()
                // Объединение обеих групп должно содержать не менее 5 клеток.
                if (h.cells.size + v.cells.size - common.size >= 5) return pos
            }
        }
        return null
    }

    /**
     * Выбор клетки для размещения бонуса внутри группы:
     * 1) pivot, если она в группе
     * 2) середина группы по сортировке
     */
    private fun pickSpawnCell(group: MatchGroup, pivot: Pair<Int, Int>?): Pair<Int, Int> {
        // Without a usable pivot, takes the middle cell after sorting by row, then column.
        // Example: row 4, cols 1..4 → index 4/2 = 2 → (4,3).
        if (pivot != null && pivot in group.cells) return pivot
        val sorted = group.cells.sortedWith(compareBy({ it.first }, { it.second }))
        return sorted[sorted.size / 2]
    }

    /** Возвращает наиболее часто встречающийся обычный тип в клетках. */
    private fun dominantTypeInCells(cells: Set<Pair<Int, Int>>): Int {
        // Counts only non-bonus cells with a regular type. maxByOrNull keeps the first index with
        // the highest count, so a tie goes to the lowest type number.
        val counts = IntArray(GameItems.REGULAR_TYPE_COUNT)
        for ((r, c) in cells) {
            val cell = grid[r][c]
            if (!cell.hasBonus && cell.type in 0 until GameItems.REGULAR_TYPE_COUNT) counts[cell.type]++
        }
        return counts.indices.maxByOrNull { counts[it] } ?: 0
    }

    /** Удаляет matched клетки, размещая туда нужный бонус (если задан). */
    fun clearMatches(matches: Set<Pair<Int, Int>>, bonusSpawns: List<BonusSpawn>) {
        // associateBy keeps the last spawn for each cell. Spawns whose cell is not in matches are
        // ignored.
        val spawnMap = bonusSpawns.associateBy { it.row to it.col }
        for ((r, c) in matches) {
            val spawn = spawnMap[r to c]
            if (spawn != null) {
                // A spawned bonus keeps a non-EMPTY type (its underlyingType), so gravity treats
                // it as an occupied cell and does not refill it.
                grid[r][c].type = spawn.underlyingType
                grid[r][c].bonusType = spawn.type
                grid[r][c].underlyingType = spawn.underlyingType
            } else {
                grid[r][c].type = EMPTY
                grid[r][c].clearBonus()
            }
            grid[r][c].isMatched = false
        }
    }

    /**
     * Применяет гравитацию. Возвращает векторы падения для анимации.
     * Очищенные клетки (type == EMPTY) сдвигаются вниз, сверху появляются новые
     * обычные конфеты (бонусы не генерятся рандомно).
     */
    fun applyGravity(random: Random = Random): List<FallMove> {
        // Works on each column bottom-up with two indices. readRow scans every cell, and writeRow
        // is the lowest slot not yet filled. Occupied cells move down to writeRow, and the slots
        // left above are refilled with FallMove.fromRow = −1. Example: row 8 = A, row 7 EMPTY, row
        // 6 = B → A stays, B falls 6→7, every cell above drops by one, and row 0 gets a new piece.
        val moves = mutableListOf<FallMove>()
        for (col in 0 until cols) {
            var writeRow = rows - 1
            for (readRow in rows - 1 downTo 0) {
                val src = grid[readRow][col]
                // Пустые клетки пропускаем: их места займут сдвинутые клетки
                // или новые конфеты, созданные ниже.
                if (src.type == EMPTY && !src.hasBonus) continue
                if (readRow != writeRow) {
                    grid[writeRow][col].type = src.type
                    grid[writeRow][col].bonusType = src.bonusType
                    grid[writeRow][col].underlyingType = src.underlyingType
                    src.type = EMPTY
                    src.clearBonus()
                    moves.add(FallMove(readRow, col, writeRow, col))
                }
                writeRow--
            }
            while (writeRow >= 0) {
                // Refill goes from the lowest gap upward. New pieces never get a bonus.
                grid[writeRow][col].type = pickTypeAvoidingNeighbors(writeRow, col, random)
                grid[writeRow][col].clearBonus()
                moves.add(FallMove(-1, col, writeRow, col))
                writeRow--
            }
        }
        return moves
    }

    data class FallMove(val fromRow: Int, val fromCol: Int, val toRow: Int, val toCol: Int)

    // ---- Активация бонусов ----

    fun activateBonus(row: Int, col: Int): Set<Pair<Int, Int>> {
        /**
         * Returns empty and changes nothing when there is no bonus. Otherwise the effect area plus
         * the bonus cell are set to EMPTY, and any other bonuses inside it are cleared without
         * firing their own effects here.
         */
        val cell = grid[row][col]
        if (!cell.hasBonus) return emptySet()
        val affected = cellsForBonus(cell.bonusType, row, col, cell.underlyingType).toMutableSet()
        affected.add(row to col)
        clearCells(affected)
        return affected
    }

    /** Возвращает клетки, на которые воздействует бонус (без clearing). */
    private fun cellsForBonus(
        bonusType: BonusType, row: Int, col: Int, underlyingType: Int
    ): Set<Pair<Int, Int>> {
        // ROCKET_H covers the whole row and ROCKET_V the whole column. BOMB covers the 3×3 square
        // clipped at the edges, so (0,0) → 4 cells. ION covers every non-bonus cell of the target
        // type on the board.
        val result = mutableSetOf<Pair<Int, Int>>()
        when (bonusType) {
            BonusType.ROCKET_H -> {
                for (c in 0 until cols) result.add(row to c)
            }
            BonusType.ROCKET_V -> {
                for (r in 0 until rows) result.add(r to col)
            }
            BonusType.BOMB -> {
                for (dr in -1..1) for (dc in -1..1) {
                    val r = row + dr; val c = col + dc
                    if (r in 0 until rows && c in 0 until cols) result.add(r to c)
                }
            }
            BonusType.ION -> {
                // Цвет цели ограничивается диапазоном обычных типов 0..5.
                val targetColor = underlyingType.coerceIn(0, 5)
                for (r in 0 until rows) for (c in 0 until cols) {
                    val cell = grid[r][c]
                    if (!cell.hasBonus && cell.type == targetColor) result.add(r to c)
                }
            }
            BonusType.NONE -> {}
        }
        return result
    }

    /**
     * Разрешает комбинацию двух бонусов, стоящих рядом.
     * Возвращает объединённый эффект.
     */
    fun activateBonusCombo(r1: Int, c1: Int, r2: Int, c2: Int): Set<Pair<Int, Int>> {
        // Reads both bonus types and underlying types before anything is cleared, then unites both
        // effect areas and both cells. Any pair other than one with a bomb is just that union; for
        // example, ROCKET_H with ROCKET_V gives a cross.
        val a = grid[r1][c1].bonusType; val b = grid[r2][c2].bonusType
        val aUnder = grid[r1][c1].underlyingType; val bUnder = grid[r2][c2].underlyingType
        val affected = mutableSetOf<Pair<Int, Int>>()
        // Эффекты обоих бонусов собираются по типам, до очистки клеток.
        affected.addAll(cellsForBonus(a, r1, c1, aUnder))
        affected.addAll(cellsForBonus(b, r2, c2, bUnder))
        affected.add(r1 to c1); affected.add(r2 to c2)

        // Специальные комбо
        val bombInvolved = a == BonusType.BOMB || b == BonusType.BOMB
        // With a bomb on either side, adds a 5×5 square clipped at the edges around each of the
        // two cells. Example: a centre at (0,0) adds rows 0–2 × cols 0–2, 9 cells.
        if (bombInvolved) {
            // С участием бомбы — область 5×5 вокруг каждой из двух клеток
            val swappedCells = listOf(r1 to c1, r2 to c2)
            for ((r, c) in swappedCells) {
                for (dr in -2..2) for (dc in -2..2) {
                    val rr = r + dr; val cc = c + dc
                    if (rr in 0 until rows && cc in 0 until cols) affected.add(rr to cc)
                }
            }
        }
        clearCells(affected)
        return affected
    }

    /**
     * Leaves the cells at EMPTY with no bonus, waiting for applyGravity.
     */
    private fun clearCells(cells: Set<Pair<Int, Int>>) {
        for ((r, c) in cells) {
            grid[r][c].type = EMPTY
            grid[r][c].clearBonus()
        }
    }

    // ---- Проверка возможных ходов ----

    fun findFirstValidMove(): Pair<Pair<Int, Int>, Pair<Int, Int>>? {
        // Tries, in row-major order, a swap with the right neighbour, then with the one below. It
        // returns the first swap that creates a match, or null if no such swap exists.
        for (r in 0 until rows) for (c in 0 until cols) {
            if (c + 1 < cols && wouldMatchAfterSwap(r, c, r, c + 1)) {
                return (r to c) to (r to c + 1)
            }
            if (r + 1 < rows && wouldMatchAfterSwap(r, c, r + 1, c)) {
                return (r to c) to (r + 1 to c)
            }
        }
        return null
    }

    private fun wouldMatchAfterSwap(r1: Int, c1: Int, r2: Int, c2: Int): Boolean {
        // Mutates the board for a moment; the second swap restores it before the result is
        // returned.
        swap(r1, c1, r2, c2)
        val m = findMatches().isNotEmpty()
        swap(r1, c1, r2, c2)
        return m
    }

    /**
     * True only for orthogonal neighbours. A diagonal gives 2 and the same cell gives 0.
     */
    fun isAdjacent(r1: Int, c1: Int, r2: Int, c2: Int): Boolean {
        val dr = kotlin.math.abs(r1 - r2)
        val dc = kotlin.math.abs(c1 - c2)
        return dr + dc == 1
    }
}
