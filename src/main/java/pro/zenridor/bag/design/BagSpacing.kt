package pro.zenridor.bag.design

import androidx.compose.ui.unit.dp

/** Отступы. */
object BagSpacing {
    /** Поля страницы по бокам. */
    val page = 16.dp

    /** Между блоками. */
    val l = 16.dp

    /** Крупный отступ. */
    val xl = 24.dp
}
