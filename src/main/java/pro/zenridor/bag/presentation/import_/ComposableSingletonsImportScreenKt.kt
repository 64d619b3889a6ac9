/*
 * Keeps two composable lambdas as private fields, each built once when the object initializes, and
 * exposes them through getters whose names carry a minus sign. Callers get a placeholder row text
 * passed through tr, or a key icon.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

/** Shared composable lambdas used by the import screen. */
internal object `ComposableSingletons$ImportScreenKt` {
    /** Placeholder row shown while no configs have been added. */
    private val lambda265297162: @Composable () -> Unit = {
        BagRow(tr("Пока нет — добавьте конфиг выше"), titleColor = BagColors.hint)
    }

    /**
     * Draws the key icon at 20 dp with the same hint tint as the placeholder row.
     */
    private val lambda1971494550: @Composable () -> Unit = {
        BagIcon(BagIcons.Key, 20.dp, tint = BagColors.hint)
    }

    /**
     * Each read returns the one stored lambda instance rather than building a new one.
     */
    val `lambda$-265297162`: @Composable () -> Unit
        get() = lambda265297162
    val `lambda$-1971494550`: @Composable () -> Unit
        get() = lambda1971494550
}
