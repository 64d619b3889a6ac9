package pro.zenridor.bag.design

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Курвы и длительности анимаций.
 */
object BagMotion {
    /** Короткая длительность. */
    const val fast = 120

    /** Обычная длительность. */
    const val normal = 300

    /** Долгая длительность. */
    const val slow = 500

    /** Стандартный переход. */
    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Выразительный переход: быстрый старт, мягкое завершение. */
    val emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /** Уход со сцены. */
    val exit = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
}
