/*
 * Holds one composable lambda that draws only a Chevron, stored in an object field so every use
 * refers to the same lambda instance.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.Chevron

object `ComposableSingletons$PermissionsCardKt` {
    internal val `lambda$1385401980`: @Composable () -> Unit = @Composable {
        Chevron()
    }
}
