package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.AppIconChoice
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.tunnel.ApiTunnelController

private fun setResetOwn(own: MutableState<Boolean>, value: Boolean) {
    own.value = value
}

private fun getResetBusy(busy: MutableState<Boolean>): Boolean = busy.value

fun setResetBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getResetDone(done: MutableState<Boolean>): Boolean = done.value

fun setResetDone(done: MutableState<Boolean>, value: Boolean) {
    done.value = value
}

private fun getResetError(error: MutableState<String>): String = error.value

fun setResetError(error: MutableState<String>, value: String) {
    error.value = value
}

private fun getLogoutConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun setLogoutConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

private fun getLogoutDeleting(deleting: MutableState<Boolean>): Boolean = deleting.value

private fun setLogoutDeleting(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}

private fun getLogoutBusy(busy: MutableState<Boolean>): Boolean = busy.value

fun setLogoutBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getLogoutError(error: MutableState<String>): String = error.value

fun setLogoutError(error: MutableState<String>, value: String) {
    error.value = value
}

private fun getLogoutStatus(status: State<Status?>): Status? = status.value

private fun getPolicyAsk(ask: MutableState<Boolean>): Boolean = ask.value

private fun setPolicyAsk(ask: MutableState<Boolean>, value: Boolean) {
    ask.value = value
}

private fun getCaNoticeOwn(own: MutableState<Boolean>): Boolean = own.value

private fun setCaNoticeOwn(own: MutableState<Boolean>, value: Boolean) {
    own.value = value
}

private fun getCaNoticeMore(more: MutableState<Boolean>): Boolean = more.value

private fun setCaNoticeMore(more: MutableState<Boolean>, value: Boolean) {
    more.value = value
}

private fun getCopyRowCopied(copied: MutableState<Boolean>): Boolean = copied.value

private fun setCopyRowCopied(copied: MutableState<Boolean>, value: Boolean) {
    copied.value = value
}

// Выбор пункта листа: закрываем лист и передаём значение его обработчику.
private fun onSheetPick(
    sh: Sheet,
    sheetState: MutableState<Sheet?>,
    v: String,
) {
    // The sheet is cleared before its handler runs, so a handler that opens another sheet is not
    // overwritten by this reset.
    setSettingsSheet(sheetState, null)
    sh.onPick(v)
}

// Выбор иконки: закрываем лист, запоминаем выбор и применяем значок; итог применения — в подпись.
private fun onAppIconPick(
    prefs: UiPrefs,
    iconSheet: MutableState<Boolean>,
    iconNote: MutableState<String>,
    c: AppIconChoice,
) {
    // The choice is stored before the icon is applied, so the saved id does not depend on the
    // outcome of applyAppIcon; whatever that call returns becomes the note shown to the user.
    setIconSheet(iconSheet, false)
    prefs.chooseAppIcon(c.id)
    setIconNote(iconNote, applyAppIcon(c))
}

@Composable
private fun LazyItemScope.settingsSubscriptionItem(
    tunnel: ApiTunnelController,
    status: State<Status?>,
    error: MutableState<String>,
    attempt: MutableState<Int>,
) {
    SubscriptionCard(
        getSettingsStatus(status)?.subscription,
        tunnel.api,
        getSettingsStatus(status)?.loggedIn ?: false,
    )
    // Retry adds one to the attempt counter (2 becomes 3). The lambda is remembered without keys,
    // so it keeps the attempt state from the first composition.
    LoadingOrError(getSettingsError(error), remember { { setAttempt(attempt, getAttempt(attempt) + 1) } })
}

@Composable
private fun LazyItemScope.settingsLogoutItem(tunnel: ApiTunnelController) {
    LogoutBlock(tunnel)
}

@Composable
private fun settingsPlateIcon(orange: Color) {
    BagPlate(BagIcons.Bolt, orange)
}

private fun autoConnectChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String>,
    value: Boolean,
) {
    // The update carries only autoConnect, so no other setting is sent with this change.
    updateSettings(scope, tunnel, settingsState, errorState, SettingsUpdate(autoConnect = value))
}

@Composable
private fun autoConnectSwitch(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String>,
) {
    // A null settings value shows the switch as off. The callback is keyed only on scope and
    // tunnel, so it keeps the settingsState and errorState it first captured until one of those
    // keys changes.
    BagSwitch(
        settings?.autoConnect ?: false,
        onChange = remember(scope, tunnel) { { v: Boolean -> autoConnectChanged(scope, tunnel, settingsState, errorState, v) } },
    )
}

private fun autoConnectToggled(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String>,
    value: Boolean,
) {
    updateSettings(scope, tunnel, settingsState, errorState, SettingsUpdate(autoConnect = value))
}

@Composable
private fun autoConnectRow(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    orange: Color,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String>,
) {
    // The trailing switch and the row toggle both send the same autoConnect update. Tapping either
    // one reaches updateSettings with the same value.
    BagRow(
        title = tr("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435"),
        subtitle = tr("BAG \u0441\u0430\u043c \u043f\u043e\u0434\u043d\u0438\u043c\u0435\u0442 \u0442\u0443\u043d\u043d\u0435\u043b\u044c, \u043a\u043e\u0433\u0434\u0430 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0441\u044f"),
        leading = { settingsPlateIcon(orange) },
        trailing = { autoConnectSwitch(settings, scope, tunnel, settingsState, errorState) },
        toggle = toggleOf(
            settings?.autoConnect ?: false,
            onChange = remember(scope, tunnel) { { v: Boolean -> autoConnectToggled(scope, tunnel, settingsState, errorState, v) } },
        ),
    )
}
