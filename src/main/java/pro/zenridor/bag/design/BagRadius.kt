package pro.zenridor.bag.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Радиусы скругления. */
object BagRadius {
    /** Карточки. */
    val card: Dp = 14.dp

    /** Контролы: поля ввода и кнопки. */
    val control: Dp = 12.dp

    /** Пилюли/бейджи статуса. */
    val chip: Dp = 999.dp

    /** Радиус плашки. */
    val plate: Dp = 9.dp

    // Формы контейнеров на основе радиусов выше.
    val cardShape: RoundedCornerShape = RoundedCornerShape(card)
    /**
     * Only card and control get shapes. RoundedCornerShape clamps chip's 999.dp to half the
     * height, which gives a pill.
     */
    val controlShape: RoundedCornerShape = RoundedCornerShape(control)
}
