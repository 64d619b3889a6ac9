package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * This row is only reached from the non-Android branch of the network group.
 */
@Composable
private fun logsRow(onLogs: () -> Unit, grey: Color) {
    BagRow(
        title = tr("Журнал"),
        subtitle = tr("Последние события службы"),
        leading = { logsRowContent(grey) },
        trailing = { BagChevron() },
        onClick = onLogs,
    )
}

/**
 * Draws the whole tunnel settings block as three groups, each followed by a 16 dp gap. The mutable
 * delegates are handed to the rows so they can update the shared settings, error and open sheet.
 */
@Composable
private fun LazyItemScope.tunnelSettingsItem(
    t: Tunnel,
    android: Boolean,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Color,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
    onImport: () -> Unit,
    onOverrides: () -> Unit,
    lp: LanProxy,
    onLanProxy: () -> Unit,
    statusDelegate: State<Status?>,
    teal: Color,
    prefs: UiPrefs,
    purple: Color,
    onLogs: () -> Unit,
    grey: Color,
) {
    Text(
        tr("Меняйте, только если знаете зачем: BAG сам подбирает эти значения. Настройки туннеля применяются при следующем подключении."),
        Modifier.padding(4.dp, 0.dp, 4.dp, 12.dp),
        style = BagTypography.hint,
    )
    // The list order is the order the rows appear on screen.
    BagGroup(
        tr("ПОДКЛЮЧЕНИЕ"),
        items = listOf<@Composable () -> Unit>(
            { connectionRow1(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
            { dnsRow(t, onDns, blue) },
            { multihopRow(t, onMultihop, blue) },
            { connectionRow4(scope, tunnel, t, blue, settingsDelegate, errorDelegate) },
            { connectionRow5(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
            { connectionRow6(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
            { connectionRow7(t, scope, tunnel, blue, settingsDelegate, errorDelegate) },
        ),
    )
    Spacer(Modifier.height(16.dp))
    // Only the first packet row is always present; the other four depend on t.dpi, so switching
    // DPI to "off" shrinks this group to a single row.
    BagGroup(
        tr("ПАКЕТЫ"),
        items = listOf<@Composable () -> Unit>(
            { packetsRow1(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
        ) + if (t.dpi != "off") {
            // The remaining packet rows only apply while DPI mode isn't off
            listOf<@Composable () -> Unit>(
                { packetsRow2(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { packetsRow3(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { packetsRow4(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { packetsRow5(t, scope, tunnel, blue, settingsDelegate, errorDelegate) },
            )
        } else {
            emptyList()
        },
    )
    Spacer(Modifier.height(16.dp))
    // The logs row, when present, is always appended after the fixed four rows.
    BagGroup(
        tr("СВОИ СЕРВЕРЫ И СЕТЬ"),
        items = listOf<@Composable () -> Unit>(
            { importRow(onImport, blue) },
            { overridesRow(onOverrides, blue) },
            { lanProxyRow(lp, onLanProxy, statusDelegate, teal) },
            { prefsRow(prefs, purple) },
        ) + if (!android) {
            // The logs row is shown everywhere except on Android
            listOf<@Composable () -> Unit>({ logsRow(onLogs, grey) })
        } else {
            emptyList()
        },
    )
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun deviceRow(statusDelegate: State<Status?>, grey: Color) {
    BagRow(
        title = tr("Название устройства"),
        subtitle = (settingsScreenStatus(statusDelegate)?.device?.takeIf { it.isNotEmpty() } ?: tr("не задано")),
        leading = { BagPlate(BagIcons.Laptop, grey) },
    )
}

@Composable
private fun infoPlate(grey: Color) {
    BagPlate(BagIcons.Info, grey)
}
