/*
 * Keeps three invite-screen icon plates as composable lambdas in one object, so each plate is
 * created once and the same lambda is reused wherever it is passed.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

// Icon plates shown on the invite screen.
object ComposableSingletonsInviteScreenKt
{
	internal val copyPlate: @Composable () -> Unit = {
		BagPlate(BagIcons.Copy, BagColors.blue)
	}

	internal val mailPlate: @Composable () -> Unit = {
		BagPlate(BagIcons.Mail, BagColors.teal)
	}

	internal val crownPlate: @Composable () -> Unit = {
		BagPlate(BagIcons.Crown, BagColors.warn)
	}
}
