package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

// SettingsScreen pieces: the local network access row, the VPN and notification rows
// with their icons, and the toggle callbacks they use.
@Composable
private fun lanSwitch(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    // While settings is null the switch shows off, not an unknown state.
    val lanOn = settings?.lanAllowed == true
    // The lambda is rebuilt only when scope or tunnel changes; until then it keeps the delegates
    // captured when it was first built.
    val onToggle = remember(scope, tunnel) {
        { checked: Boolean ->
            lanToggleChanged(scope, tunnel, settingsDelegate, errorDelegate, checked)
        }
    }
    // The checked state is read from settings and never held locally, so the switch shows whatever
    // settings holds.
    BagSwitch(checked = lanOn, onCheckedChange = onToggle)
}

@Composable
private fun lanAccessRow(
    connected: Boolean,
    android: Boolean,
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    teal: Long,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    val lanOn = settings?.lanAllowed == true
    // Keyed like the switch's lambda, so the row and its switch keep using the delegates captured
    // when each was first built.
    val onRowToggle = remember(scope, tunnel) {
        { checked: Boolean ->
            lanRowToggleChanged(scope, tunnel, settingsDelegate, errorDelegate, checked)
        }
    }
    // Tapping the row and flipping its switch both send a lanAllowed update through the same path.
    BagRow(
        title = tr("Доступ к локальной сети"),
        // Outside Android a change made while connected takes effect from the next connection.
        subtitle = if (connected && !android)
            tr("Принтер, ТВ, NAS — со следующего подключения")
        else
            tr("Принтер, ТВ, NAS остаются доступны"),
        leading = { lanAccessIcon(teal) },
        trailing = { lanSwitch(settings, scope, tunnel, settingsDelegate, errorDelegate) },
        onClick = toggleOf(lanOn, onCheckedChange = onRowToggle),
    )
}

@Composable
private fun vpnWarningRow(device: DevicePermissions, orange: Long) {
    // There is no switch here; a tap opens the system VPN settings.
    BagRow(
        title = tr("Весь трафик только через туннель"),
        subtitle = tr("В настройках Android у Bag route включите «Постоянная VPN» и «Блокировать соединения без VPN» — без туннеля телефон не выйдет в сеть даже на секунду"),
        leading = { vpnWarningIcon(orange) },
        trailing = {},
        onClick = { device.openVpnSettings() },
    )
}

@Composable
private fun notificationRow(device: DevicePermissions, orange: Long) {
    // A tap opens the notification channel settings rather than changing anything in the app.
    BagRow(
        title = tr("Уведомление службы"),
        subtitle = tr("Уведомление «Туннель» можно выключить в настройках Android — защита продолжит работать. Значок ключа вверху экрана показывает сам Android, пока туннель включён"),
        leading = { infoIcon(orange) },
        trailing = {},
        onClick = { device.openNotificationChannel() },
    )
}

@Composable
private fun vpnWarningIcon(orange: Long) {
    BagPlate(BagIcons.Lock, orange)
}

@Composable
private fun infoIcon(orange: Long) {
    BagPlate(BagIcons.Info, orange)
}

@Composable
private fun noticeIcon(orange: Long) {
    BagPlate(BagIcons.Info, orange)
}

private fun lanToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    // The update sets only lanAllowed; any result or error goes through the two delegates.
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(lanAllowed = checked))
}

private fun lanRowToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(lanAllowed = checked))
}

/**
 * Same update path as the LAN toggles, but it sets autoSelectFastest instead.
 */
private fun autoToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(autoSelectFastest = checked))
}
