package pro.zenridor.bag.design

import androidx.compose.ui.graphics.Color

/**
 * Палитра Bag — единственный источник цветов.
 * В UI выбирать роли отсюда, не хардкодить hex.
 */
object BagColors {
    /** Бренд. */
    val brand = Color(0xFF43DF76)

    /** Текст на бренд-заливках — тёмный. */
    val onBrand = Color(0xFF09120B)

    // Поверхности — три уровня
    /** Фон экрана. */
    val background = Color(0xFF07100D)

    /** Базовая поверхность. */
    val surface = Color(0xFF0E1A15)

    /** Приподнятая поверхность. */
    val surfaceRaised = Color(0xFF15231B)

    // Текст
    val text = Color(0xFFF0F7F3)

    /** Подписи и вторичный текст. */
    val hint = Color(0xFF8FA39A)

    // Семантика статусов
    val warn = Color(0xFFFFA940)
    /**
     * danger is also the Material error role in BagTheme. hint also backs onSurfaceVariant there,
     * and at 35% alpha it is the outline.
     */
    val danger = Color(0xFFFF5A5A)
    val blue = Color(0xFF4EA8FF)
    val purple = Color(0xFFB07CFF)
    val teal = Color(0xFF35C8C1)

    /** Нейтральный статус. */
    val idle = Color(0xFF1B2922)

    // Активная плашка «включено»
    val emeraldTop = Color(0xFF1C9E6E)
    val emeraldBottom = Color(0xFF0B5A3F)
    val emeraldEdge = Color(0xFF5FE3AE)
    val onEmerald = Color(0xFFE9FFF4)
    val emeraldText = Color(0xFF52C995)
}
