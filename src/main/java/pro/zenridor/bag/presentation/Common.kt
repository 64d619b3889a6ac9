/*
 * Holds building blocks shared by the window sections: a loading-or-error block with a retry
 * button, the `Tab` enum of sections, an icon helper for a tab and a section header. Tab titles
 * are Russian translation keys. They are translated every time `label` is read, so labels follow a
 * language change on recomposition.
 */
package pro.zenridor.bag.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.common.Tone

/** Загрузка: индикатор, а при ошибке — её текст и «Повторить». */
@Composable
fun LoadingOrError(error: String?, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only null means "still loading"; any non-null text, even an empty one, shows the error
        // notice and the retry button.
        if (error == null) {
            CircularProgressIndicator(color = BagColors.brand)
        } else {
            BagNotice(error, BagColors.danger, BagIcons.XCircle)
            // The retry only calls back; clearing `error` so the spinner returns is up to the
            // caller.
            BagTextButton(tr("Повторить"), onRetry)
        }
    }
}

/** Разделы окна: название и значок. */
enum class Tab(private val title: String, val icon: ImageVector) {
    /**
     * The Russian title doubles as the lookup key for `tr`.
     */
    Settings("Настройки", BagIcons.Settings),
    Help("Помощь", BagIcons.Info);

    /**
     * `tr` reads `L10n.lang`, which is Compose state, so composables that show `label` recompose
     * when the language changes.
     */
    val label: String get() = tr(title)
}

/** Значок раздела размером [size] dp в цвете [tone]. */
@Composable
fun Ic(tab: Tab, size: Int, tone: Tone) = BagIcon(tab.icon, size.dp, tone.color)

/** Заголовок раздела. */
@Composable
fun TabHeader(title: String) {
    Text(title, style = BagTypography.title, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
}
