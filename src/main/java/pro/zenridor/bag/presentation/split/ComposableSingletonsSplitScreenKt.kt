package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

/**
 * Each lambda is built once and shared, so callers get the same instance on every recomposition.
 */
internal object ComposableSingletonsSplitScreenKt {
    // Blue plate with the split icon.
    val splitPlate: @Composable () -> Unit = {
        BagPlate(BagIcons.Split, BagColors.blue)
    }

    // Blue plate with the globe icon.
    val globePlate: @Composable () -> Unit = {
        BagPlate(BagIcons.Globe, BagColors.blue)
    }
}
