/*
 * Defines a fixed scale of text styles built on BagColors. None of them sets a font family, so
 * each takes its family from the surrounding text style, which BagTheme sets to Inter. Mono sets
 * only a size, so its color and weight also come from that surrounding style.
 */
package pro.zenridor.bag.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Шкала типографики Bag.
 */
object BagTypography {
    val title = TextStyle(
        color = BagColors.text,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.2.sp,
    )
    val heading = TextStyle(
        color = BagColors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
    /**
     * Only body and hint fix a line height; the other styles keep the inherited one.
     */
    val body = TextStyle(
        color = BagColors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp,
    )
    val bodyStrong = TextStyle(
        color = BagColors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val hint = TextStyle(
        color = BagColors.hint,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
    /** Подписи: жирный шрифт, увеличенный трекинг и hint-цвет. */
    val label = TextStyle(
        color = BagColors.hint,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
    /** Данные-значения. */
    val mono = TextStyle(fontSize = 11.5.sp)
}
