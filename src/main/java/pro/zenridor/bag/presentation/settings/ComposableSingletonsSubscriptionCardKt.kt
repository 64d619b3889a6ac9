/*
 * Supplies two fixed composable rows for a subscription card. One tells the user there is no
 * subscription and offers a button that opens a web page. The other shows a spinner next to a
 * loading hint. Both rows use the same 16 dp by 18 dp padding, start arrangement and vertical
 * centring, and pass every visible string through tr.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

object ComposableSingletonsSubscriptionCardKt {
    internal val noSubscriptionRow: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 16.dp,
                    vertical = 18.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f the hint takes all the width left after the spacer and button, so a
            // long translated hint wraps instead of pushing the button out of the row.
            Text(
                text = tr("Подписки нет. Бесплатный тариф — на главном экране, платный — на сайте."),
                style = BagTypography.hint,
                modifier = Modifier.weight(
                    weight = 1f
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Tapping it hands the fixed shop address to openUrl.
            BagTextButton(
                text = tr("На сайт"),
                onClick = {
                    openUrl("https://shop.example")
                }
            )
        }
    }

    internal val loadingRow: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 16.dp,
                    vertical = 18.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the indicator spins indefinitely, drawn 18 dp wide
            // with a 2 dp stroke in the brand colour.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = BagColors.brand,
                strokeWidth = 2.dp
            )
            // This gap is 12 dp, while the no-subscription row uses 8 dp.
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = tr("Загружаем данные аккаунта…"),
                style = BagTypography.hint
            )
        }
    }
}
