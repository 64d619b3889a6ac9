package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Защита при обрыве — строка с тумблером; при подключённом туннеле и на Android тумблер недоступен. */
@Composable
private fun killSwitchRow(
    android: Boolean,
    connected: Boolean,
    s: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    orange: Color,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
) {
    // While settings are still null the row shows protection as on. The switch and the row click
    // are enabled only when the tunnel is disconnected and the platform is not Android. Both send
    // the same single-field killSwitch update through settingsScreenUpdate, and each callback is
    // remembered per scope and tunnel.
    BagRow(
        title = tr("Защита при обрыве"),
        sub = when {
            // Android is checked first: there the text promises constant protection and the switch
            // stays disabled whether or not the tunnel is connected.
            android -> tr("Всегда: пока туннель включён, трафик мимо не идёт")
            // The note matches the enabled rule: while connected the switch is shown but cannot be
            // changed.
            connected -> tr("Если туннель оборвётся, интернет не пойдёт мимо него · меняется, когда туннель выключен")
            else -> tr("Если туннель оборвётся, интернет не пойдёт мимо него")
        },
        leading = { BagPlate(BagIcons.Shield, orange) },
        trailing = {
            val checked = s?.killSwitch ?: true
            val enabled = !connected && !android
            val onKill = remember(scope, tunnel) {
                { b: Boolean -> settingsScreenUpdate(scope, tunnel, settings, error, SettingsUpdate(killSwitch = b)); Unit }
            }
            BagSwitch(checked = checked, enabled = enabled, onChange = onKill)
        },
        onClick = toggleOf(
            s?.killSwitch ?: true,
            !connected && !android,
            remember(scope, tunnel) {
                { b: Boolean -> settingsScreenUpdate(scope, tunnel, settings, error, SettingsUpdate(killSwitch = b)); Unit }
            },
        ),
    )
}

/** Игровой режим — навигация (строка; значение показываем в подзаголовке). */
@Composable
private fun gameModeRow(t: Tunnel, onGames: () -> Unit, purple: Color) {
    // The row only navigates; the subtitle reflects t.gameMode but tapping never changes it here.
    BagRow(
        title = tr("Игровой режим"),
        sub = if (t.gameMode) tr("Включён · сервер рядом с серверами игр") else tr("Ниже пинг в играх"),
        leading = { BagPlate(BagIcons.Gamepad, purple) },
        trailing = { Icon(BagIcons.ChevronRight, contentDescription = null) },
        onClick = onGames,
    )
}

/** Сайты мимо туннеля — навигация. */
@Composable
private fun splitSitesRow(onSplit: () -> Unit, blue: Color) {
    BagRow(
        title = tr("Сайты мимо туннеля"),
        sub = tr("Какие сайты открывать напрямую — например, банки"),
        leading = { BagPlate(BagIcons.Split, blue) },
        trailing = { Icon(BagIcons.ChevronRight, contentDescription = null) },
        onClick = onSplit,
    )
}

/** Приложения мимо туннеля — навигация. */
@Composable
private fun splitAppsRow(onApps: () -> Unit, blue: Color) {
    BagRow(
        title = tr("Приложения мимо туннеля"),
        sub = tr("Какие приложения работают мимо туннеля"),
        leading = { BagPlate(BagIcons.Apps, blue) },
        trailing = { Icon(BagIcons.ChevronRight, contentDescription = null) },
        onClick = onApps,
    )
}

/** Значок ноутбука. */
@Composable
private fun laptopPlate(teal: Color) {
    BagPlate(BagIcons.Laptop, teal)
}
