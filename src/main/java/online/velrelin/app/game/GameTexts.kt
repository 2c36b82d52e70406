package online.velrelin.app.game

import java.util.Locale

/**
 * Выбор между русским и английским текстом по языку устройства.
 * Языки соседних стран (be, uk, kk, uz, …) тоже считаем русскоязычными.
 */
object GameTexts {

    /**
     * Only the language code is compared; region is ignored.
     */
    private val russianLanguages = setOf(
        "ru", "be", "uk", "kk", "uz", "ky", "tg", "hy", "az", "tt", "ba"
    )

    /** true, если для текущей локали нужно показывать русский текст. */
    val isRussian: Boolean
        get() {
            // Read on every access, so a locale change applies at the next call.
            val lang = Locale.getDefault().language.lowercase()
            return lang in russianLanguages
        }

    /** Возвращает [ru] для русскоязычной локали, иначе [en]. */
    fun pick(ru: String, en: String): String = if (isRussian) ru else en
}
