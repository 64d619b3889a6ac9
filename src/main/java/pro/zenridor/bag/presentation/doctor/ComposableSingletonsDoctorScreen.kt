/*
 * Keeps two fixed composable lambdas as shared values, each created once when the object is first
 * used: one draws a danger-colored plate with the pulse icon, the other adds 8 dp of vertical
 * space.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object ComposableSingletonsDoctorScreen {
  internal val `lambda$251379508`: @Composable () -> Unit = {
    BagPlate(BagIcons.Pulse, BagColors.danger)
  }

  internal val `lambda$1203245126`: @Composable () -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }
}
