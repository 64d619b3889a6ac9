package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * While settings are null (not loaded yet) the switch shows off. Each toggle sends a
 * SettingsUpdate that sets only hideNotification.
 */
@Composable
private fun hideNotificationSwitch(
    s: Settings?,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    BagSwitch(
        checked = s?.hideNotification ?: false,
        onCheckedChange = {
            update(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(hideNotification = it))
        },
    )
}

@Composable
private fun notificationRow(
    s: Settings?,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    orange: Color,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    // The switch and the row build the same SettingsUpdate, so both paths stay in step. Both read
    // s?.hideNotification, so they show off until settings arrive.
    BagRow(
        title = tr("Свернуть уведомление"),
        subtitle = tr("Скрыть его нельзя — Android показывает уведомление службы всегда; " + "свёрнутое уходит в конец шторки"),
        leading = { BagPlate(BagIcons.Bell, orange) },
        trailing = { hideNotificationSwitch(s, tunnel, scope, settingsDelegate, errorDelegate) },
        // Tapping the whole row toggles the same setting as the switch.
        onClick = toggleOf(
            checked = s?.hideNotification ?: false,
            onCheckedChange = {
                update(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(hideNotification = it))
            },
        ),
    )
}

@Composable
private fun inviteRow(onInvite: () -> Unit) {
    BagRow(
        title = tr("Пригласить друга"),
        subtitle = tr("Ссылка и QR-код для друга"),
        leading = { BagPlate(BagIcons.Invite, MaterialTheme.colorScheme.primary) },
        trailing = { Icon(BagIcons.ChevronRight, null) },
        onClick = onInvite,
    )
}

@Composable
private fun linkTvRow(onLinkTv: () -> Unit, cyan: Color) {
    BagRow(
        title = tr("Подключить другое устройство"),
        subtitle = tr("По QR-коду: телефон, телевизор или компьютер"),
        leading = { BagPlate(BagIcons.Laptop, cyan) },
        trailing = { Icon(BagIcons.ChevronRight, null) },
        onClick = onLinkTv,
    )
}

@Composable
private fun devicesRow(onDevices: () -> Unit, teal: Color) {
    BagRow(
        title = tr("Устройства"),
        subtitle = tr("Что привязано к подписке — отвязать лишнее"),
        leading = { BagPlate(BagIcons.Shield, teal) },
        trailing = { Icon(BagIcons.ChevronRight, null) },
        onClick = onDevices,
    )
}

@Composable
private fun languagePlate(purple: Color) {
    BagPlate(BagIcons.Language, purple)
}

/**
 * This is not composable, so a click handler can call it. Storing the Sheet in the state is what
 * shows it.
 */
private fun languageRowAction(prefs: UiPrefs, sheet: MutableState<Sheet?>) {
    Sheet(
        title = tr("Язык"),
        choices = L10n.choices.map { (tag, name) -> tag to tr(name) },
        selected = prefs.language,
        onSelect = { tag ->
            prefs.chooseLanguage(tag)
        },
    ).also { sheet.value = it }
}
