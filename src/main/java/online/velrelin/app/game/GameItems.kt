/*
 * Maps a piece's type index and bonus kind to a drawable resource and a name in Russian or
 * English. Ion pieces ignore the type and use their own image and name. Out-of-range types are
 * clamped instead of throwing. dominantType tallies the plain pieces at given board cells to find
 * the most common type.
 */
package online.velrelin.app.game

import online.velrelin.app.R
import online.velrelin.app.game.models.BonusType
import online.velrelin.app.game.models.Cell

/** Иллюстрации и названия предметов. */
object GameItems {

    /** Количество обычных типов фишек. */
    const val REGULAR_TYPE_COUNT = 6

    /**
     * Indexed by piece type 0..5. The order must match DISPLAY_NAMES_RU and DISPLAY_NAMES_EN so
     * each image stays paired with its name.
     */
    val REGULAR_DRAWABLES = intArrayOf(
        R.drawable.sg_item_271,
        R.drawable.sg_item_273,
        R.drawable.sg_item_292,
        R.drawable.sg_item_307,
        R.drawable.sg_item_431,
        R.drawable.sg_item_432,
    )

    /** Русские названия фишек. */
    private val DISPLAY_NAMES_RU = arrayOf(
        "Бизурил",
        "Церрерий",
        "Клешни Рависа",
        "Кристал Стрюва",
        "Энероны",
        "Аместонит",
    )

    /** English names for the puzzle pieces. */
    private val DISPLAY_NAMES_EN = arrayOf(
        "Bizuril",
        "Cererium",
        "Ravis Claws",
        "Struve Crystal",
        "Enerons",
        "Amestonite",
    )

    /** Название предмета в зависимости от языка интерфейса (ru/en). */
    val DISPLAY_NAMES: Array<String>
        get() = if (GameTexts.isRussian) DISPLAY_NAMES_RU else DISPLAY_NAMES_EN

    val ION_DRAWABLE = R.drawable.sg_item_jet
    val ION_DISPLAY_NAME: String
        get() = GameTexts.pick("Гранзодин", "Granzodin")

    /**
     * The type is clamped to the array bounds, so -1 yields index 0 and 9 yields index 5.
     */
    fun drawableFor(type: Int, bonusType: BonusType): Int {
        if (bonusType == BonusType.ION) return ION_DRAWABLE
        return REGULAR_DRAWABLES[type.coerceIn(0, REGULAR_DRAWABLES.lastIndex)]
    }

    fun displayName(type: Int, bonusType: BonusType): String {
        if (bonusType == BonusType.ION) return ION_DISPLAY_NAME
        return DISPLAY_NAMES[type.coerceIn(0, DISPLAY_NAMES.lastIndex)]
    }

    /**
     * Returns null only for NONE. The when is exhaustive over the enum, so a new BonusType will
     * not compile until it gets a label here.
     */
    fun bonusLabel(bonusType: BonusType): String? = when (bonusType) {
        BonusType.ROCKET_H -> GameTexts.pick("Ракета →", "Rocket →")
        BonusType.ROCKET_V -> GameTexts.pick("Ракета ↑", "Rocket ↑")
        BonusType.BOMB -> GameTexts.pick("Бомба", "Bomb")
        BonusType.ION -> ION_DISPLAY_NAME
        BonusType.NONE -> null
    }

    /**
     * Cells with a bonus, or with a type outside 0..5, are skipped. maxByOrNull returns the first
     * index holding the highest count, so ties go to the lower type and no counted cells gives 0.
     * For example, types 2, 2 and 4 give 2.
     */
    fun dominantType(cells: Collection<Pair<Int, Int>>, board: GameBoard): Int {
        val counts = IntArray(REGULAR_TYPE_COUNT)
        for ((r, c) in cells) {
            val cell = board.cellAt(r, c)
            if (!cell.hasBonus && cell.type in 0 until REGULAR_TYPE_COUNT) {
                counts[cell.type]++
            }
        }
        return counts.indices.maxByOrNull { counts[it] } ?: 0
    }
}
