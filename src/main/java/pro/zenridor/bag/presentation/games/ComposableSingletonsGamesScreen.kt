/*
 * Keeps three fixed composable lambdas as shared values, each created once when the object is
 * first used: two draw purple plates with the gauge and bolt icons, and one draws a brand-colored
 * refresh icon at 16 dp.
 */
package pro.zenridor.bag.presentation.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object ComposableSingletonsGamesScreen {
  internal val `lambda$-1375779016`: @Composable () -> Unit = {
    BagPlate(BagIcons.Gauge, BagColors.purple)
  }

  internal val `lambda$610151489`: @Composable () -> Unit = {
    BagIcon(BagIcons.Refresh, 16.dp, BagColors.brand)
  }

  internal val `lambda$724328532`: @Composable () -> Unit = {
    BagPlate(BagIcons.Bolt, BagColors.purple)
  }
}
