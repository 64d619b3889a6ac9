/*
 * Holds one shared composable lambda, created once when the object is first used, that draws a
 * blue plate with the info icon.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object ComposableSingletonsBugReportScreen {
  internal val `lambda$-1476160844`: @Composable () -> Unit = {
    BagPlate(BagIcons.Info, BagColors.blue)
  }
}
