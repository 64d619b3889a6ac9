package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagType
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.Icon
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.BackStep

// Entry to the advanced settings: a card that first asks for confirmation with a warning notice.
@Composable
private fun AdvancedGate() {
    // Plain remember, so a pending prompt is lost if this leaves composition or the configuration
    // changes.
    var asking by remember { mutableStateOf(false) }
    // Back handling is active only while the prompt is showing, so Back dismisses the prompt back
    // to the card and otherwise passes through.
    BackStep(enabled = asking, onBack = { asking = false })
    if (asking) {
        // Confirming clears asking before expanding, so if the gate is shown again it starts at
        // the card, not the prompt.
        BagNotice(
            tr("Этот раздел для опытных пользователей: протоколы, DNS, пакеты, свои серверы. Неверные значения могут помешать подключению. Открыть?"),
            color = BagColors.Warn, icon = BagIcons.Warning,
            action = tr("Открыть"),
            onAction = { asking = false; SettingsUi.setExpanded(true) })
        // Declining only hides the prompt and leaves the expanded setting untouched.
        BagTextButton(tr("Не открывать"), { asking = false })
    } else {
        BagCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().clickable { asking = true }, verticalAlignment = Alignment.CenterVertically) {
                Icon(BagIcons.Advanced, null, tint = BagColors.Inkfaint, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(12.dp))
                Text(tr("ьёдпоюке ьнюпнюнял тпнь"),
                    style = BagType.Body, color = BagColors.Ink, modifier = Modifier.weight(1f))
                Icon(BagIcons.ChevDown, null, tint = BagColors.Inkfaint, modifier = Modifier.size(14.dp))
            }
        }
    }
}
