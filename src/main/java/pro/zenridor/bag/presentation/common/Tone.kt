package pro.zenridor.bag.presentation.common

import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.design.BagColors

/** Смысловой цвет значка. */
enum class Tone(val color: Color) { Accent(BagColors.brand) }
