package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.prefs.UiPrefs

// Rows of the settings list: connections, IP overrides, the LAN proxy, server details and the list icon.
@Composable
private fun myConnectionsRow(
    onImport: () -> Unit,
    blue: Color,
) = BagRow(
    title = tr("Мои подключения"),
    subtitle = tr("Свои конфиги AmneziaWG и WireGuard"),
    icon = { BagPlate(BagIcons.Key, blue) },
    trailing = { BagChevron() },
    onClick = onImport,
)

@Composable
private fun overridesRow(
    onOverrides: () -> Unit,
    blue: Color,
) = BagRow(
    title = tr("Переопределение IP-адресов"),
    subtitle = tr("Свои адреса серверов, если обычные недоступны"),
    icon = { BagPlate(BagIcons.Server, blue) },
    trailing = { BagChevron() },
    onClick = onOverrides,
)

/**
 * The status is read only while lp.enabled is true. A disabled proxy shows a fixed hint whatever
 * the tunnel reports.
 */
@Composable
private fun lanProxyRow(
    lp: LanProxy,
    onLanProxy: () -> Unit,
    statusDelegate: State<Status?>,
    teal: Color,
) = BagRow(
    title = tr("Прокси для сети"),
    // Shows the LAN address once known, otherwise the port that will be opened with the tunnel.
    subtitle =
        if (lp.enabled) {
            // A null status, a null lanAddr and an empty lanAddr all fall through to the port
            // text, so the row never shows a blank subtitle while the proxy is enabled.
            settingsStatus(statusDelegate)?.lanAddr.orEmpty()
                .ifEmpty { trf("порт {port} · поднимется с туннелем", "port" to lp.port) }
        } else {
            tr("Телевизор или приставка — через ваш туннель")
        },
    icon = { BagPlate(BagIcons.Tv, teal) },
    trailing = { BagChevron() },
    onClick = onLanProxy,
)

/**
 * The switch and the whole-row click both end in chooseAdvanced. remember(prefs) keeps each lambda
 * unchanged until a different prefs instance is passed.
 */
@Composable
private fun serverDetailsRow(
    prefs: UiPrefs,
    purple: Color,
) = BagRow(
    title = tr("Подробности серверов"),
    subtitle = tr("Протоколы и транспорт в списке серверов"),
    icon = { BagPlate(BagIcons.Layers, purple) },
    trailing = { BagSwitch(prefs.advanced, onChange = remember(prefs) { { prefs.chooseAdvanced(it) } }) },
    onClick = toggleOf(prefs.advanced, onChange = remember(prefs) { { prefs.chooseAdvanced(it) } }),
)

@Composable
private fun listPlate(grey: Color) = BagPlate(BagIcons.List, grey)
