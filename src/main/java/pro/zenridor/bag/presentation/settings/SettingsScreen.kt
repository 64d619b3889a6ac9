/*
 * Builds the settings tab in Compose from a `Settings` value that `ApiTunnelController` loads,
 * plus live `Status` and local `UiPrefs`. Most rows send one partial `SettingsUpdate` through
 * `settingsScreenUpdate`, or a whole edited `Tunnel` copy through `settingsScreenTun`, and write
 * the returned settings back into a state holder that the main `SettingsScreen` owns. Changing
 * that value makes the screen read the policy again. Rows that offer a choice put a `Sheet` into a
 * shared holder, `SheetPicker` shows it, and `onSheetPick` clears the holder before running the
 * pick handler. Destructive actions (reset, sign-out, account deletion, policy reset) go through a
 * confirmation state first, and the advanced block is gated by `AdvancedGate` through
 * `SettingsUi.expanded`. A second `SettingsScreen` overload lays out a one-page setup panel with
 * theme tiles, animation switches and a problem-report row.
 */
package pro.zenridor.bag.presentation.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.Chevron
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagTextButton
import androidx.compose.material3.Icon
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.AppIconChoice
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.prefs.UiTheme
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.presentation.Tab
import pro.zenridor.bag.presentation.Ic
import pro.zenridor.bag.presentation.TabHeader
import pro.zenridor.bag.data.api.ApiResult
import pro.zenridor.bag.data.api.describeFailure
import pro.zenridor.bag.platform.appIconChoices
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.Image
import pro.zenridor.bag.tunnel.ApiTunnelController

// Entry to the advanced settings: a card that first asks for confirmation with a warning notice.
@Composable
private fun AdvancedGate() {
    // `asking` is local and is true only while the warning notice replaces the card.
    // `SettingsUi.expanded` is held outside this composable, so `SettingsScreen` reads the same
    // flag when it decides whether to add the advanced list items.
    var asking by remember { mutableStateOf(false) }
    // Back is intercepted only while the notice is up, and it returns to the collapsed card
    // without expanding anything.
    BackStep(enabled = asking, onBack = { asking = false })
    if (asking) {
        // Confirming clears `asking` before it sets `expanded`. When the section opens, the card
        // is therefore back in place and now offers to hide the section.
        BagNotice(
            tr("Этот раздел для опытных пользователей: протоколы, DNS, пакеты, свои серверы. Неверные значения могут помешать подключению. Открыть?"),
            tone = BagColors.warn, icon = BagIcons.Warning,
            cta = tr("Открыть"),
            onClick = { asking = false; SettingsUi.expanded = true })
        // Declining only removes the notice; `SettingsUi.expanded` keeps its value, so the card
        // reappears exactly as it was.
        BagTextButton(tr("Не открывать"), { asking = false })
    } else {
        BagCard(Modifier.fillMaxWidth()) {
            // Collapsing is immediate; expanding asks for confirmation first.
            Row(Modifier.fillMaxWidth().clickable { if (SettingsUi.expanded) SettingsUi.expanded = false else asking = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(BagIcons.Advanced, null, tint = BagColors.hint, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(12.dp))
                Text(if (SettingsUi.expanded) tr("Скрыть расширенные настройки") else tr("ьёдпоюке ьнюпнюнял тпнь"),
                    style = BagTypography.body, color = BagColors.text, modifier = Modifier.weight(1f))
                // The chevron mirrors the same expanded flag as the title: it points up while the
                // section is open and down while it is closed.
                Icon(if (SettingsUi.expanded) BagIcons.ChevronUp else BagIcons.ChevronDown, null, tint = BagColors.hint, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * Runs a two-stage reset. A button in the group opens a warning with two switches, and the
 * warning's action clears tunnel settings through the controller and then local prefs. `own` goes
 * to `prefs.reset` and also decides whether the app icon returns to default; `deleteOwn` goes to
 * `settingsClear`. `error` outlives the closed confirmation, so it appears under the group in the
 * collapsed state.
 */
@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs,onDone: () -> Unit) {
    // `confirm` picks between the collapsed group and the confirmation UI; `own` and `deleteOwn`
    // hold the two switch values only while confirming.
    var confirm by remember { mutableStateOf(false) }
    var own by remember { mutableStateOf(false) }
    var deleteOwn by remember { mutableStateOf(false) }
    // `busy` is true from the start of the reset coroutine until its `finally`; it swaps the
    // action label and makes further taps do nothing.
    var busy by remember { mutableStateOf(false) }
    // `done` only drives the temporary "reset done" label on the group button; the effect below
    // turns it back off.
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Системный «назад» выходит из режима подтверждения
    BackStep(confirm) { confirm = false }
    // This scope belongs to the block's composition, so a reset that is running is cancelled if
    // the block leaves the screen.
    val scope = rememberCoroutineScope()
    // Подтверждение «Сброшено» живёт 2.5 c, потом исчезает.
    LaunchedEffect(done) {
        // The effect is keyed on `done`, so each new true value restarts the 2500 ms wait. Setting
        // it back to false relaunches the effect, which then does nothing.
        if (done) {
            delay(2500)
            done = false
        }
    }

    // Collapsed state: one button in the group, plus the last reset error if the previous attempt
    // failed.
    if (!confirm) {
        BagGroup(
            tr("СБРОС"),
            items = listOf<@Composable () -> Unit>({
                // Opening the confirmation turns both switches off and clears any earlier error or
                // done label, so every confirmation starts from the same defaults.
                BagTextButton(if (done) tr("Сброшено") else tr("Сбросить настройки"), {
                    own = false
                    deleteOwn = false
                    error = null
                    done = false
                    confirm = true
                })
            }),
        )
        // Ошибка сброса — danger-нотис под карточкой.
        error?.let {
            Spacer(Modifier.height(8.dp))
            BagNotice(it, tone = BagColors.danger, icon = BagIcons.XCircle)
        }
        // Returning here keeps the confirmation notice, switches and cancel button below from
        // composing while collapsed.
        return
    }

    // The warning's action runs the reset. The same notice shows the in-progress label while
    // `busy`, and taps are ignored until the coroutine finishes.
    BagNotice(
        message =
            tr("Сбросить все настройки? Вернутся исходные: защита, сайты и приложения мимо туннеля, игровой режим, DNS, протокол, вид окна. Вход в аккаунт останется. Настройки туннеля применятся при следующем подключении."),
        tone = BagColors.warn,
        icon = BagIcons.Warning,
        cta = if (busy) tr("Сбрасываю…") else tr("Сбросить"),
        onClick = {
            if (!busy) scope.launch {
                // `busy` is set inside the launched coroutine; the `!busy` check above stops
                // repeat launches once this write has taken effect.
                busy = true
                try {
                    // Tunnel first: if it throws, prefs.reset is skipped, the confirmation closes
                    // with the error under the group and onDone is not called.
                    tunnel.settingsClear(deleteOwn)
                    // The icon id is read before `prefs.reset`, so the comparison below sees the
                    // icon that was in use before the reset.
                    val iconWas = prefs.appIcon
                    prefs.reset(own)
                    // The icon is restored only when appearance is reset too (`own` false), the
                    // platform supports icon switching and the previous id was not "default". A
                    // stored "default" or an own-appearance reset leaves the icon alone.
                    if (!own && appIconSupported && iconWas != "default") applyAppIcon(appIconById("default"))
                    // On success the confirmation closes, the group button briefly reads as done,
                    // and `onDone` runs; `aboutSection` passes a reload of settings, split and
                    // policy there.
                    done = true
                    confirm = false
                    error = null
                    onDone()
                } catch (e: Exception) {
                    // On failure the message goes through `humanError` and the confirmation
                    // closes, because the danger notice is drawn only in the collapsed state.
                    error = humanError(e.message)
                    confirm = false
                } finally {
                    // `finally` clears `busy` after success and after failure, so the action works
                    // again either way.
                    busy = false
                }
            }
        },
    )
    Spacer(Modifier.height(8.dp))
    // Switch card for the two reset options; it is visible only while confirming.
    BagCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("В моём оформлении"), modifier = Modifier.weight(1f))
            // `own` is forwarded to `prefs.reset` and also blocks the icon restore when it is on.
            BagSwitch(own) { own = it }
        }
        // The row tap and its switch both write `deleteOwn`, the flag handed to
        // `tunnel.settingsClear`.
        BagRow(
            title = tr("Удалить и мои подключения"),
            subtitle = tr("Свои конфиги AmneziaWG и WireGuard"),
            onClick = toggleOf(deleteOwn) { deleteOwn = it },
            trailing = { BagSwitch(checked = deleteOwn, onCheckedChange = { deleteOwn = it }) },
        )
    }
    // Cancel only closes the confirmation; the switch values are reset anyway the next time it
    // opens.
    BagTextButton(tr("Отмена"), { confirm = false })
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun LogoutBlock(tunnel: ApiTunnelController) {
    // The holders stay as `MutableState` objects, with delegates used only for local reads and
    // writes, so the row composables and confirm handlers defined further down can change the same
    // state.
    val confirmHolder = remember { mutableStateOf(false) }
    var confirm by confirmHolder
    val deletingHolder = remember { mutableStateOf(false) }
    var deleting by deletingHolder
    // Системный «назад» закрывает подтверждение.
    BackStep(confirm) { confirm = false }
    // Only `onLogoutConfirm` and `onDeleteConfirm` write `busy`, so here it is read-only and just
    // picks the action label.
    val busyHolder = remember { mutableStateOf(false) }
    val busy by busyHolder
    // `error` is shared with the row handlers, which clear it when a confirmation opens, and with
    // the confirm handlers, which set it on failure.
    val errHolder = remember { mutableStateOf<String?>(null) }
    var error by errHolder
    val scope = rememberCoroutineScope()
    // The collected status decides whether an account email row is added to the group.
    val apiStatus by tunnel.status.collectAsState()

    if (!confirm) {
        // `listOfNotNull` drops the email entry when the status is not loaded yet or reports that
        // the email is unknown, so the group then has just the sign-out and delete rows.
        BagGroup(
            tr("АККАУНТ"),
            items = listOfNotNull(
                // Почта входа показывается, только если она известна.
                // Почта входа показывается, только если она известна.
                apiStatus?.takeIf { it.emailKnown }?.let { st ->
                    @Composable { LogoutEmailRow(st) }
                },
                @Composable {
                    LogoutAccountRow(deletingHolder, confirmHolder, errHolder)
                },
                // Удалить аккаунт — для всех.
                @Composable {
                    DeleteAccountRow(deletingHolder, confirmHolder, errHolder)
                },
            )
        )
        // Returning keeps the confirmation notices and the cancel button out of the collapsed
        // state.
        return
    }

    // `deleting` was set by whichever row opened the confirmation; it picks the danger-toned
    // deletion notice or the warn-toned sign-out notice.
    if (deleting) {
        // Подтверждение удаления аккаунта.
        BagNotice(
            message = tr("Аккаунт удалится навсегда: подписка, оставшиеся дни, бонусы, устройства и история. Туннель сразу отключится на всех устройствах. 30 дней удаление можно отменить только через поддержку."),
            tone = BagColors.danger,
            icon = BagIcons.Warning,
            cta = if (busy) tr("Удаляем…") else tr("Удалить навсегда"),
            onClick = { onDeleteConfirm(scope, busyHolder, tunnel, errHolder) }
        )
    } else {
        BagNotice(
            message = tr("Туннель отключится, и это устройство выйдет из аккаунта. Настройки и свои подключения останутся. Войти снова можно по почте."),
            tone = BagColors.warn,
            icon = BagIcons.Warning,
            cta = if (busy) tr("Выходим…") else tr("Выйти"),
            onClick = { onLogoutConfirm(scope, busyHolder, tunnel, errHolder) }
        )
    }
    // Cancel closes the confirmation only; a coroutine already started by a confirm handler keeps
    // running.
    Spacer(Modifier.height(8.dp))
    BagTextButton(tr("Отмена"), onClick = { confirm = false })
    // Copied into a local `val` so the null check smart-casts the delegated state.
    val err = error
    if (err != null) {
        Spacer(Modifier.height(8.dp))
        BagNotice(err, tone = BagColors.danger, icon = BagIcons.XCircle)
        // The extra button appears only after a failed deletion and opens the account deletion
        // page in the browser through `openUrl`.
        if (deleting) BagTextButton(tr("Удалить на сайте"), onClick = { openUrl("https://vpn-service.example/account/delete") })
    }
}

// ----- helpers -----

private fun dnsLabel(t: Tunnel): String = when (t.dns) {
    "custom"  -> t.dnsCustom
    "adguard" -> tr("AdGuard — без рекламы")
    "google"  -> "Google 8.8.8.8"
    "quad9"   -> "Quad9 9.9.9.9"
    "system"  -> tr("Системный")
    else      -> "Cloudflare 1.1.1.1"
}

/**
 * Maps a stored tunnel method key to its display name. The empty key, which the protocol sheet
 * uses for the automatic choice, and any unknown key fall to the automatic label.
 */
private fun methodLabel(m: String): String = when (m) {
    "reality" -> "VLESS REALITY"
    "hy2"     -> "Hysteria 2"
    "awg"     -> "AmneziaWG"
    "xhttp"   -> "XHTTP"
    else      -> tr("Автоматически")
}

/**
 * "off", the first choice in the DPI sheet, has no branch of its own: it and any unrecognised
 * value read as disabled.
 */
private fun dpiLabel(d: String): String = when (d) {
    "strong"   -> tr("Усиленный")
    "fragment" -> tr("Фрагментирование")
    else       -> tr("Выключен")
}

/**
 * "auto" and any unknown mode fall to the `else` branch, shown as the automatic label.
 */
private fun ipModeLabel(m: String): String = when (m) {
    "ipv4" -> tr("Только IPv4")
    "ipv6" -> tr("Предпочитать IPv6")
    "both" -> tr("IPv4 и IPv6")
    else   -> tr("Авто")
}

/**
 * The three range keys are echoed unchanged. "tlshello", the sheet's default choice, and anything
 * else show the ClientHello label.
 */
private fun fragPacketsLabel(p: String): String = when (p) {
    "1-1" -> "1-1"
    "1-2" -> "1-2"
    "1-3" -> "1-3"
    else  -> "TLS ClientHello"
}

/** Значение-переключатель рекомендации: только показывает, включено ли. */
@Composable
private fun SwitchRow(title: String, checked: Boolean) {
    // The switch is disabled with an empty callback, so a recommendation row can never change the
    // value it shows.
    BagRow(title, trailing = { BagSwitch(checked, enabled = false) {} })
}

/**
 * Read-only card for the service's recommended policy: a note row, a block of value rows and, when
 * the user has overridden something, a reset row that leads to a confirmation. `onReset` runs only
 * after that confirmation.
 */
@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    // The list is rebuilt on every composition, which lets the reset row below be appended only in
    // the states where it belongs.
    val rows = mutableListOf<@Composable () -> Unit>(
        { PolicyNoteRow(p) },
        {
            // An empty routing value is shown as "default" rather than as a blank subtitle.
            BagRow(tr("Маршрут"), p.routing.ifEmpty { "default" })
            BagRow(tr("Протокол"), methodLabel(p.tunnelMethod))
            BagRow(tr("Режим IPv4"), ipModeLabel(p.ipMode))
            BagRow(tr("Обход DPI"), dpiLabel(p.dpi))
            // The fragmentation detail rows appear only for the "fragment" mode; the nullable
            // fields add a row only when the policy carries them.
            if (p.dpi == "fragment") {
                p.dpiFragStrength?.let { BagRow(tr("Сила фрагментации"), it) }
                BagRow(tr("Пакеты"), fragPacketsLabel(p.dpiFragPackets))
                p.dpiSplitMode?.let { v -> BagRow("SplitMode", v) }
                p.dpiSplitSite?.let { v -> BagRow("SplitSite", v) }
            }
            SwitchRow(tr("Обход блокировок"), p.blockBypass)
            // This label describes the opposite of `blockQuic`, so the shown value is negated: the
            // switch reads on when QUIC is not blocked.
            SwitchRow(tr("Не блокировать QUIC"), !p.blockQuic)
            SwitchRow(tr("Доступ LAN"), p.allowLan)
        }
    )

    // Whether the reset confirmation is shown; back closes it.
    val askReset = remember { mutableStateOf(false) }
    // The delegate serves local reads and writes, while the same holder goes to `PolicyResetRow`
    // and `onResetConfirm`.
    var askDelegate by askReset
    BackStep(askDelegate) { askDelegate = false }

    // The reset row shows only when `userSet` is non-empty and the confirmation is closed, so it
    // disappears while the question is on screen.
    if (p.userSet.isNotEmpty() && !askDelegate) {
        rows.add { PolicyResetRow(askReset) }
    }

    BagGroup(header = tr("РЕКОМЕНДАЦИИ BAG"), items = rows)

    // The confirmation sits under the card rather than replacing it, so the recommended values
    // stay visible while the user decides.
    if (askDelegate) {
        Spacer(Modifier.height(8.dp))
        BagNotice(
            message = tr("Вернуть рекомендованные настройки? То, что вы меняли сами, заменится советами BAG."),
            tone = BagColors.warn,
            icon = BagIcons.Warning,
            cta = tr("Вернуть"),
            onClick = { onResetConfirm(onReset, askReset) },
        )
        // Cancel only hides the question; the reset row comes back because `userSet` is unchanged.
        BagTextButton(tr("Отмена"), { askDelegate = false })
    }
}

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
    // Clearing the holder first means the dialog is gone before the handler runs. The handlers
    // passed here mostly launch an update coroutine and return at once.
    sheetState.value = null
    sh.onPick(v)
}

// Выбор иконки: закрываем лист, запоминаем выбор и применяем значок; итог применения — в подпись.
private fun onAppIconPick(
    prefs: UiPrefs,
    iconSheet: MutableState<Boolean>,
    iconNote: MutableState<String>,
    c: AppIconChoice,
) {
    // The dialog closes first, then the choice is saved in prefs, and then the platform icon is
    // applied.
    iconSheet.value = false
    prefs.chooseAppIcon(c.id)
    // The returned text goes into `iconNote`; `iconRow` shows it in place of the icon's title
    // while it is non-empty.
    iconNote.value = applyAppIcon(c)
}

/**
 * Subscription card item. With no status yet, it gets a null subscription and `loggedIn` false. It
 * also shows the shared error, which a failed settings load or a failed update can set.
 */
@Composable
private fun LazyItemScope.settingsSubscriptionItem(
    tunnel: ApiTunnelController,
    status: State<Status?>,
    error: MutableState<String?>,
    attempt: MutableState<Int>,
    onLinkDevice: () -> Unit,
) {
    SubscriptionCard(
        status.value?.subscription,
        tunnel.api,
        status.value?.loggedIn ?: false,
        onLinkDevice,
    )
    // The retry bumps `attempt`, which restarts the settings-load effect in `SettingsScreen`. The
    // lambda is remembered without keys because it reads and writes through the holder, never a
    // captured value.
    error.value?.let { LoadingOrError(it, remember { { attempt.value = attempt.value + 1 } }) }
}

@Composable
private fun LazyItemScope.settingsLogoutItem(tunnel: ApiTunnelController) {
    LogoutBlock(tunnel)
}

@Composable
private fun settingsPlateIcon(orange: Color) {
    BagPlate(BagIcons.Bolt, orange)
}

/**
 * Sends only the `autoConnect` field. The reply replaces the settings state, and a failure fills
 * the shared error.
 */
private fun autoConnectChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
    value: Boolean,
) {
    settingsScreenUpdate(scope, tunnel, settingsState, errorState, SettingsUpdate(autoConnect = value))
}

/**
 * The switch reads `autoConnect` from the loaded settings and shows off while they are null.
 */
@Composable
private fun autoConnectSwitch(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
) {
    // Keyed only on scope and controller: the callback reaches the settings and error through
    // holders, so a change of the settings value needs no new lambda.
    BagSwitch(
        settings?.autoConnect ?: false,
        onCheckedChange = remember(scope, tunnel) { { v: Boolean -> autoConnectChanged(scope, tunnel, settingsState, errorState, v) } },
    )
}

/**
 * Same request as `autoConnectChanged`; the row tap path uses this one.
 */
private fun autoConnectToggled(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
    value: Boolean,
) {
    settingsScreenUpdate(scope, tunnel, settingsState, errorState, SettingsUpdate(autoConnect = value))
}

/**
 * The row tap and the trailing switch build the same update from the same current value, so both
 * routes set identical state.
 */
@Composable
private fun autoConnectRow(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    orange: Color,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
) {
    BagRow(
        title = tr("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435"),
        subtitle = tr("BAG \u0441\u0430\u043c \u043f\u043e\u0434\u043d\u0438\u043c\u0435\u0442 \u0442\u0443\u043d\u043d\u0435\u043b\u044c, \u043a\u043e\u0433\u0434\u0430 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0441\u044f"),
        leading = { settingsPlateIcon(orange) },
        trailing = { autoConnectSwitch(settings, scope, tunnel, settingsState, errorState) },
        onClick = toggleOf(
            settings?.autoConnect ?: false,
            onChange = remember(scope, tunnel) { { v: Boolean -> autoConnectToggled(scope, tunnel, settingsState, errorState, v) } },
        ),
    )
}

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
    // The kill-switch value defaults to on while settings are not loaded. Both the switch and the
    // row tap are enabled only when the tunnel is disconnected and the platform is not Android.
    // For example, `android` false and `connected` true gives a disabled switch with the "change
    // when off" subtitle.
    BagRow(
        title = tr("Защита при обрыве"),
        subtitle = when {
            // The Android check comes first, so on Android the connected-state wording is never
            // shown.
            android -> tr("Всегда: пока туннель включён, трафик мимо не идёт")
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
            BagSwitch(checked = checked, enabled = enabled, onCheckedChange = onKill)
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
    // The subtitle depends on `t.gameMode`, and the row opens the game-mode screen through
    // `onGames` instead of toggling in place.
    BagRow(
        title = tr("Игровой режим"),
        subtitle = if (t.gameMode) tr("Включён · сервер рядом с серверами игр") else tr("Ниже пинг в играх"),
        leading = { BagPlate(BagIcons.Gamepad, purple) },
        trailing = { Icon(BagIcons.ChevronRight, contentDescription = null) },
        onClick = onGames,
    )
}

/** Сайты мимо туннеля — навигация. */
@Composable
private fun splitSitesRow(onSplit: () -> Unit, blue: Color) {
    // Navigation row only; the split-site rules live on the screen behind `onSplit`.
    BagRow(
        title = tr("Сайты мимо туннеля"),
        subtitle = tr("Какие сайты открывать напрямую — например, банки"),
        leading = { BagPlate(BagIcons.Split, blue) },
        trailing = { Icon(BagIcons.ChevronRight, contentDescription = null) },
        onClick = onSplit,
    )
}

/** Приложения мимо туннеля — навигация. */
@Composable
private fun splitAppsRow(onApps: () -> Unit, blue: Color) {
    // Navigation row only; the app list lives on the screen behind `onApps`.
    BagRow(
        title = tr("Приложения мимо туннеля"),
        subtitle = tr("Какие приложения работают мимо туннеля"),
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

/**
 * One-page setup panel. Theme tiles write `prefs.theme`, a matrix-animation switch and a
 * lite-animation switch write prefs directly, and a problem-report row calls `onBugReport`.
 * Nothing here goes through the tunnel controller; every change is local to `UiPrefs`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    prefs: UiPrefs,
    xray: pro.zenridor.bag.xray.XrayCore,
    device: DevicePermissions,
    onBugReport: () -> Unit,
    onBack: () -> Unit,
) {
    // Back is always handled on this panel and goes straight to `onBack`.
    BackStep(true, onBack)
    Onboarding {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .then(centeredPane)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Caption(
                icon = { BagIcon(BagIcons.Settings, 14.dp, BagRed) },
                line = { Text("НАСТРОЙКА BAG · ЗА 2 МИНУТЫ") },
            )
            HeadlineTitle("Настройка Bag")
            Spacer(Modifier.height(12.dp))
            Text(
                "Всё можно изменить позже в настройках.",
                color = BagTextMuted,
                fontSize = 12.sp,
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = BagLine,
            )

            // ── Тема ──
            val themes = remember { UiTheme.entries.toList() }
            Text(
                "ТЕМА",
                color = BagTextMuted,
                fontSize = 9.sp,
                fontFamily = JetBrainsMono,
                letterSpacing = 1.6.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each theme entry gets one tile with weight 1, so with N themes the row splits
                // into N equal tiles separated by N−1 gaps of 6 dp.
                for (t in themes) {
                    // `selected` is recomputed from `prefs.theme` on every composition, so a tap
                    // on another tile moves the highlight at the next recomposition.
                    val selected = prefs.theme == t
                    // The selected tile gets the teal tint and a 1.5 dp teal border, while others
                    // get the plain background and a 1 dp line border. A tap writes `prefs.theme`.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) BagTealTint else BagBg2)
                            .border(
                                width = if (selected) 1.5.dp else 1.dp,
                                color = if (selected) BagTeal else BagLine,
                                shape = RoundedCornerShape(9.dp),
                            )
                            .semantics {
                                // The semantics also mark the tile as selected, next to the spoken
                                // theme name.
                                contentDescription = t.name; this.selected = selected
                                // TalkBack не читает цвет плитки — озвучиваем название темы.
                                stateDescription = if (selected) "Тема выбрана" else "Тема не выбрана"
                            }
                            .clickable { prefs.theme = t },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            t.name,
                            color = if (selected) BagTeal else BagTextMuted,
                            fontSize = 9.sp,
                            fontFamily = JetBrainsMono,
                            letterSpacing = 1.6.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // This hint is shown only on API level 31 (S) or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Цвета системных шторки, ключа и диалогов — следуют теме Android",
                    color = BagTextDim,
                    fontSize = 10.sp,
                )
            }

            // Строки настроек — общий BagRow.
            Spacer(Modifier.height(20.dp))

            // Цвет иконки = одному цвету плашки: различие только в начинке.
            @Composable fun eyeIcon() = BagPlate(BagIcons.Eye, BagPurpleBright)
            @Composable fun boltIcon() = BagPlate(BagIcons.Bolt, BagPurpleBright)

            // Лямбда пересоздаётся только при смене prefs.
            val setMatrix = remember(prefs) { { on: Boolean -> prefs.chooseMatrix(on) } }

            // The switch reads `prefs.matrix` on each composition, while the remembered
            // `setMatrix` callback is reused until `prefs` changes.
            @Composable fun matrixSwitch() {
                BagSwitch(checked = prefs.matrix, onCheckedChange = setMatrix)
            }

            // The row tap and the switch share `setMatrix`, so both paths call
            // `prefs.chooseMatrix`.
            BagRow(
                title = tr("Анимация"),
                subtitle = tr("«Матрица», пока поднимается туннель"),
                leading = { eyeIcon() },
                trailing = { matrixSwitch() },
                onClick = toggleOf(prefs.matrix, onChange = setMatrix),
            )

            // The lite-animation row is left out entirely while the core reports itself active.
            if (!xray.state.coreActive) {
                // `prefs.lite == null` — пользователь сам не выбирал, значение берётся
                // из того, слабое ли устройство.
                val lite = prefs.lite ?: device.weakDevice
                // The row tap is remembered per effective `lite` value because the lambda captures
                // that value. On a weak device with no choice made, `lite` is true, so a tap calls
                // `chooseLite(false)` and records an explicit choice.
                BagRow(
                    title = tr("Упростить анимацию"),
                    subtitle = if (device.weakDevice && prefs.lite == null) {
                        tr("Включено само: устройство слабое. Без свечения, «матрицы» и сцены заставки")
                    } else {
                        tr("Без свечения, «матрицы» и сцены заставки — плавнее на слабых устройствах")
                    },
                    leading = { boltIcon() },
                    trailing = {
                        BagSwitch(
                            checked = lite,
                            onCheckedChange = { prefs.chooseLite(it) },
                        )
                    },
                    // Нажатие на строку переключает то же, что тумблер.
                    onClick = remember(prefs, lite) { { prefs.chooseLite(!lite) } },
                )
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = BagLine,
            )

            // The bug-report row just calls `onBugReport`; its subtitle promises a log is attached
            // by whatever handles that callback.
            BagRow(
                title = tr("Сообщить о проблеме"),
                subtitle = tr("Журнал приложим сами"),
                leading = { BagPlate(BagIcons.Mail, BagRed) },
                trailing = { BagIcon(BagIcons.ChevronRight, 14.dp, BagTextDim) },
                onClick = onBugReport,
            )
        }
    }
}

/**
 * Post-quantum tunnel toggle. The switch sends the value it is given, while the row tap inverts
 * the current `t.pq`. Both send a full `Tunnel` copy through `settingsScreenTun`.
 */
@Composable
private fun quantumTunnel(
    blue: Color,
    scope: CoroutineScope,
    controller: ApiTunnelController,
    tunnel: Tunnel,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
) {
    // The click lambda is remembered with the `Tunnel` as a key. `togglePq` copies the whole
    // tunnel, so a stale copy would send back older values for every other tunnel field.
    BagRow(
        title = tr("Квантово-устойчивый туннель"),
        subtitle =
            tr(
                "Только квантово-устойчивые пути серверов BAG " +
                  "(AmneziaWG и VLESS, ML-KEM-768): записанный сегодня трафик не " +
                  "расшифровать и квантовым компьютером. Нет такого пути — спросим, " +
                  "подключаться ли обычным"
            ),
        leading = { LockPlate(blue) },
        trailing = { PqSwitch(tunnel, scope, controller, settings, error) },
        onClick =
            remember(scope, controller, tunnel) {
                {
                    togglePq(
                        t = tunnel,
                        scope = scope,
                        tunnel = controller,
                        settings = settings,
                        error = error,
                    )
                }
            },
    )
}

@Composable
private fun awgPort(
    blue: Color,
    scope: CoroutineScope,
    controller: ApiTunnelController,
    tunnel: Tunnel,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    sheet: MutableState<Sheet?>,
) {
    // A port of 0 is shown as automatic. Any other number is shown as-is, including ports that are
    // not among the presets.
    BagRow(
        title = tr("Порт AmneziaWG"),
        subtitle = if (tunnel.awgPort == 0) tr("Автоматически") else tunnel.awgPort.toString(),
        leading = { BagPlate(BagIcons.Server, blue) }, trailing = { BagIcon(BagIcons.ChevronRight, 18.dp, BagColors.hint) },
        onClick =
            remember(tunnel, scope, controller) {
                {
                    // Port presets; "0" keeps the port from the config.
                    sheet.value =
                        Sheet(
                            tr("Порт AmneziaWG"),
                            listOf(
                                "0" to tr("Автоматически — как в конфиге"),
                                "51820" to "51820",
                                "53" to "53 · " + tr("похож на DNS"),
                                "123" to "123 · " + tr("похож на время (NTP)"),
                                "4500" to "4500 · " + tr("похож на IPsec"),
                                "55555" to "55555",
                            ),
                            tunnel.awgPort.toString(),
                        ) {
                            // The picked key is parsed with `toInt`: choosing "4500" stores 4500,
                            // and "0" returns to the config's own port. The current value is
                            // passed as `tunnel.awgPort.toString()`, so a preset port gets the
                            // checkmark and a custom port gets none.
                            settingsScreenTun(scope, controller, settings, error, tunnel.copy(awgPort = it.toInt()))
                        }
                }
            },
    )
}

@Composable
private fun ipMode(
    blue: Color,
    scope: CoroutineScope,
    controller: ApiTunnelController,
    tunnel: Tunnel,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    sheet: MutableState<Sheet?>,
) {
    // IP-mode picker. Its keys match the branches of `ipModeLabel`, and the stored value is marked
    // in the sheet.
    BagRow(
        title = tr("Тип IP"), subtitle = ipModeLabel(tunnel.ipMode), leading = { BagPlate(BagIcons.Hash, blue) },
        trailing = { BagIcon(BagIcons.ChevronRight, 18.dp, BagColors.hint) },
        onClick =
            remember(tunnel, scope, controller) {
                {
                    sheet.value =
                        Sheet(
                            tr("Тип IP"),
                            listOf(
                                "auto" to tr("Авто — IPv6, если он есть у сети"),
                                "both" to tr("IPv4 и IPv6"),
                                "ipv4" to tr("Только IPv4"),
                                "ipv6" to tr("Предпочитать IPv6"),
                            ),
                            tunnel.ipMode,
                        ) {
                            // Writes only `ipMode` into a copy of the tunnel captured when the
                            // click lambda was last remembered; that lambda is re-remembered
                            // whenever the tunnel changes.
                            settingsScreenTun(scope, controller, settings, error, tunnel.copy(ipMode = it))
                        }
                }
            },
    )
}

@Composable
private fun mergeIcon(blue: Color) {
    BagPlate(BagIcons.Merge, blue)
}

private fun mergeToggled(
    tunnel: Tunnel,
    scope: CoroutineScope,
    controller: ApiTunnelController,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenTun(scope, controller, settings, error, tunnel.copy(merge = checked))
}

/**
 * The mux switch and row callbacks are not remembered, so each composition builds them against the
 * current `t`.
 */
@Composable
private fun muxRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Color,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
) {
    val title = tr("Мультиплексирование")
    // The row tap and the switch both send `t.copy(mux = …)`, so whichever is used, the same field
    // changes.
    BagRow(
        title = title,
        subtitle = tr("Быстрее старт; выключено — надёжнее"),
        leading = { mergeIcon(blue) },
        trailing = { BagSwitch(t.mux) { settingsScreenTun(scope, tunnel, settings, error, t.copy(mux = it)) } },
        onClick = toggleOf(t.mux) { settingsScreenTun(scope, tunnel, settings, error, t.copy(mux = it)) },
    )
}

/**
 * DPI mode picker. The trailing slot is empty, so nothing but the subtitle shows the current mode.
 */
@Composable
private fun dpiRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Color,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    sheet: MutableState<Sheet?>,
) {
    val title = tr("Фрагментация пакетов")
    BagRow(
        title = title,
        subtitle = dpiLabel(t.dpi),
        leading = { BagPlate(BagIcons.Scissors, blue) },
        trailing = {},
        onClick = {
            sheet.value = Sheet(
                tr("Фрагментация пакетов"),
                listOf(
                    "off" to tr("Выключена — обычное соединение"),
                    "fragment" to tr("Фрагментирование: TLS-рукопожатие кусками"),
                    "strong" to tr("Усиленная: частями и больше шумовых пакетов AmneziaWG"),
                ),
                t.dpi,
            ) {
                // The chosen key replaces `dpi`. Any value other than "off" makes
                // `tunnelSettingsItem` add the four fragmentation rows after the next settings
                // reply.
                settingsScreenTun(scope, tunnel, settings, error, t.copy(dpi = it))
            }
        },
    )
}

@Composable
private fun fragPacketsRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Color,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    sheet: MutableState<Sheet?>,
) {
    val title = tr("Какие пакеты делить на части")
    // Packet-range picker. The stored value is compared with the keys, so "tlshello" is marked by
    // default.
    BagRow(
        title = title,
        subtitle = fragPacketsLabel(t.fragPackets),
        leading = { BagPlate(BagIcons.Layers, blue) },
        trailing = {},
        onClick = {
            sheet.value = Sheet(
                tr("Какие пакеты делить на части"),
                listOf(
                    "tlshello" to tr("Только TLS ClientHello (по умолчанию)"),
                    "1-1" to tr("Первый пакет соединения (1-1)"),
                    "1-2" to tr("Первые два пакета (1-2)"),
                    "1-3" to tr("Первые три пакета (1-3)"),
                ),
                t.fragPackets,
            ) {
                // The key is stored unchanged in `fragPackets`, and `fragPacketsLabel` later turns
                // it back into the subtitle.
                settingsScreenTun(scope, tunnel, settings, error, t.copy(fragPackets = it))
            }
        },
    )
}

/**
 * Log row for non-Android platforms; `tunnelSettingsItem` adds it only when `android` is false.
 */
@Composable
private fun logsRow(onLogs: () -> Unit, grey: Color) {
    BagRow(
        title = tr("Журнал"),
        subtitle = tr("Последние события службы"),
        leading = { listPlate(grey) },
        trailing = { Chevron() },
        onClick = onLogs,
    )
}

/**
 * Content of the advanced block: a caution hint and then three groups (connection, packets, own
 * servers and network). All three edit the same `Tunnel` `t` through the shared settings, error
 * and sheet holders passed in from `SettingsScreen`.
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
    // Connection group in fixed order. Protocol, post-quantum, port, IP mode and mux change tunnel
    // fields in place, while DNS and multihop open their own screens.
    BagGroup(
        tr("ПОДКЛЮЧЕНИЕ"),
        items = listOf<@Composable () -> Unit>(
            { ProtocolRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
            { DnsRow(t, onDns, blue) },
            { MultihopRow(t, onMultihop, blue) },
            { quantumTunnel(blue, scope, tunnel, t, settingsDelegate, errorDelegate) },
            { awgPort(blue, scope, tunnel, t, settingsDelegate, errorDelegate, sheetDelegate) },
            { ipMode(blue, scope, tunnel, t, settingsDelegate, errorDelegate, sheetDelegate) },
            { muxRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate) },
        ),
    )
    Spacer(Modifier.height(16.dp))
    // The packet group always has the mode row. For example, `dpi` "off" gives one row, and
    // "fragment", "strong" or any other value gives five rows.
    BagGroup(
        tr("ПАКЕТЫ"),
        items = listOf<@Composable () -> Unit>(
            { dpiRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
        ) + if (t.dpi != "off") {
            // The remaining packet rows only apply while DPI mode isn't off
            listOf<@Composable () -> Unit>(
                { fragPacketsRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { FragLengthRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { IntervalRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate, sheetDelegate) },
                { NoiseRow(t, scope, tunnel, blue, settingsDelegate, errorDelegate) },
            )
        } else {
            emptyList()
        },
    )
    Spacer(Modifier.height(16.dp))
    // Four rows everywhere, plus the log row only when the platform is not Android.
    BagGroup(
        tr("СВОИ СЕРВЕРЫ И СЕТЬ"),
        items = listOf<@Composable () -> Unit>(
            { myConnectionsRow(onImport, blue) },
            { overridesRow(onOverrides, blue) },
            { lanProxyRow(lp, onLanProxy, statusDelegate, teal) },
            { serverDetailsRow(prefs, purple) },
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
    // An empty or missing device name falls back to the "not set" label.
    BagRow(
        title = tr("Название устройства"),
        subtitle = (statusDelegate.value?.device?.takeIf { it.isNotEmpty() } ?: tr("не задано")),
        leading = { BagPlate(BagIcons.Laptop, grey) },
    )
}

@Composable
private fun infoPlate(grey: Color) {
    BagPlate(BagIcons.Info, grey)
}

// ── Section: About ──────────────────────────────────────────────────────────

@Composable
private fun State<Status?>.versionRow(grey: Color) {
    // A null status or an empty version both show a dash.
    val v = value?.version
    val version = if (v.isNullOrEmpty()) "—" else v
    BagRow(
        title = tr("Версия"),
        subtitle = version,
        leading = { BagPlate(BagIcons.Info, grey) },
    )
}

@Composable
private fun State<Status?>.subscriptionIdRow() {
    // With no status or subscription the id is empty, which makes `CopyRow` show a dash and
    // disables copying.
    val id = value?.subscription?.id.orEmpty()
    CopyRow(title = tr("ID аккаунта"), value = id)
}

@Composable
private fun State<Status?>.hwidRow() {
    // Same fallback as the account id: no hardware id means a dash and no tap action.
    val hwid = value?.hwid.orEmpty()
    CopyRow(title = tr("ID устройства"), value = hwid)
}

@Composable
private fun privacyRow(grey: Color) {
    BagRow(
        title = tr("Политика конфиденциальности"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Lock, grey) },
        trailing = { BasicText("›") },
        onClick = remember {
            {
                // The language is checked at click time, not when the row is composed.
                val url = if (L10n.lang == "en") {
                    "https://app-vendor.example/privacy/en"
                } else {
                    "https://app-vendor.example/privacy"
                }
                openUrl(url)
            }
        },
    )
}

@Composable
private fun termsRow(grey: Color) {
    // Fixed external link, with the same tap handling as the privacy row.
    BagRow(
        title = tr("Условия использования"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Info, grey) },
        trailing = { BasicText("›") },
        onClick = remember { { openUrl("https://app-vendor.example/terms") } },
    )
}

/**
 * Adds two list items at the end of the settings list: the reset block with the About group, and
 * then the account block as its own item.
 */
private fun LazyListScope.aboutSection(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    scope: CoroutineScope,
    settingsState: MutableState<Settings?>,
    splitState: MutableState<Split?>,
    policyState: MutableState<PolicyInfo?>,
    status: State<Status?>,
    grey: Color,
) {
    // Reset block first, then the About group.
    item {
        // The reset's `onDone` reloads settings, split and policy into the screen's holders so
        // every row reflects the cleared state.
        ResetBlock(
            tunnel = tunnel,
            prefs = prefs,
            onDone = remember(scope, tunnel) {
                {
                    // The reload runs in the screen scope passed in here, not in `ResetBlock`'s
                    // own scope.
                    scope.launch {
                        reloadAll(tunnel, settingsState, splitState, policyState)
                    }
                    // An explicit `Unit` makes the remembered lambda a `() -> Unit` instead of
                    // returning the launched `Job`, which is what `onDone` expects.
                    Unit
                }
            },
        )
        Spacer(Modifier.height(16.dp))

        BagGroup(
            header = tr("О ПРИЛОЖЕНИИ"),
            items = listOf<@Composable () -> Unit>(
                { deviceRow(status, grey) },
                { status.versionRow(grey) },
                { status.subscriptionIdRow() },
                { status.hwidRow() },
                { privacyRow(grey) },
                { termsRow(grey) },
            ),
        )
        Spacer(Modifier.height(16.dp))
    }
    // The account block gets its own list item, after the reset block and the About group.
    item {
        LogoutBlock(tunnel)
    }
}

// Private helper rows and click handlers used by the settings screen: the account
// email row, the sign-out and delete-account rows with their confirm handlers, the
// policy note and reset rows, a translation helper and the copy icon row. Members
// they rely on are declared elsewhere in the screen file:
//   private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean)
//   private fun setDeleting(deleting: MutableState<Boolean>, value: Boolean)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setError(error: MutableState<String?>, value: String?)
//   private fun setAsk(ask: MutableState<Boolean>, value: Boolean)

@Composable
private fun LogoutEmailRow(st: Status) {
    // This composable is only reached when the status says the email is known. An empty email
    // still takes the second branch, which links to the site to attach one.
    if (st.email.isNotEmpty()) {
        BagRow(
            title = tr("Почта"),
            subtitle = st.email,
            leading = { BagIcon(BagIcons.List, size = 18.dp, tint = BagColors.hint) },
        )
    } else {
        // Почты нет — ведём на сайт, чтобы привязать её.
        BagRow(
            title = tr("Почта не привязана"),
            subtitle = tr("Привяжите её на сайте — иначе без ключа из 12 слов в аккаунт не войти"),
            leading = { BagIcon(BagIcons.Alert, size = 18.dp, tint = BagColors.warn) },
            trailing = { Chevron() },
            onClick = { openUrl("https://vpnapp.example") },
        )
    }
}

/**
 * Строка «Выйти из аккаунта» в DANGER-цвете.
 */
@Composable
private fun LogoutAccountRow(
    deletingHolder: MutableState<Boolean>,
    confirmHolder: MutableState<Boolean>,
    errHolder: MutableState<String?>,
) {
    // Opening sign-out clears `deleting`, shows the confirmation and wipes any error from a
    // previous attempt.
    BagRow(
        title = tr("Выйти из аккаунта"),
        leading = { BagIcon(BagIcons.Logout, size = 18.dp, tint = BagColors.danger) },
        titleColor = BagColors.danger,
        onClick = {
            deletingHolder.value = false
            confirmHolder.value = true
            errHolder.value = null
        },
    )
}

/**
 * Строка «Удалить аккаунт» в DANGER-цвете.
 */
@Composable
private fun DeleteAccountRow(
    deletingHolder: MutableState<Boolean>,
    confirmHolder: MutableState<Boolean>,
    errHolder: MutableState<String?>,
) {
    // Same as the sign-out row except that `deleting` becomes true, so `LogoutBlock` shows the
    // permanent-deletion notice.
    BagRow(
        title = tr("Удалить аккаунт"),
        subtitle = tr("Навсегда: подписка, устройства и история"),
        leading = { BagIcon(BagIcons.Alert, size = 18.dp, tint = BagColors.danger) },
        titleColor = BagColors.danger,
        onClick = {
            deletingHolder.value = true
            confirmHolder.value = true
            errHolder.value = null
        },
    )
}

/**
 * Подтверждение выхода: пока идёт операция, повторный тап игнорируется.
 */
private fun onLogoutConfirm(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
) {
    // The `busy` check drops taps while a sign-out runs. Only a failure writes `error`, which
    // `LogoutBlock` shows under the cancel button.
    if (!busy.value) {
        scope.launch {
            busy.value = true
            try {
                tunnel.logout()
            } catch (e: Exception) {
                error.value = humanError(e.message)
            } finally {
                busy.value = false
            }
        }
    }
}

/**
 * Подтверждение удаления: пока идёт операция, повторный тап игнорируется.
 */
private fun onDeleteConfirm(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
) {
    // Same flow as sign-out, but it calls `deleteAccount`. A failure here also reveals the "delete
    // on the site" button in `LogoutBlock`.
    if (!busy.value) {
        scope.launch {
            busy.value = true
            try {
                tunnel.deleteAccount()
            } catch (e: Exception) {
                error.value = humanError(e.message)
            } finally {
                busy.value = false
            }
        }
    }
}

@Composable
private fun PolicyNoteRow(p: PolicyInfo) {
    // An empty policy note falls back to a generic line.
    val title = p.note.ifEmpty { tr("BAG подобрал настройки для вашей сети") }
    // Domains and CIDRs count together. For example, 3 domains and 2 CIDRs pass 5 to `plural` with
    // the three noun forms, while 0 of each leaves the subtitle null.
    val sub = if (p.domains.size + p.cidrs.size > 0) {
        plural(p.domains.size + p.cidrs.size, "сайт напрямую", "сайта напрямую", "сайтов напрямую")
    } else null
    BagRow(
        title = title,
        subtitle = sub,
        leading = { BagIcon(BagIcons.Info, size = 18.dp, tint = BagColors.hint) },
    )
}

/** Кнопка сброса — показывает диалог подтверждения. */
@Composable
private fun PolicyResetRow(askReset: MutableState<Boolean>) {
    // Tapping only opens the confirmation in `PolicyCard`; nothing is reset until that is
    // confirmed.
    BagRow(
        title = tr("Вернуть к рекомендованным"),
        subtitle = tr("Вы меняли настройки сами — вернуть советы BAG"),
        leading = { BagIcon(BagIcons.Undo, size = 18.dp, tint = BagColors.brand) },
        trailing = { Chevron() },
        onClick = { askReset.value = true },
    )
}

/** Подтверждение сброса: закрыть диалог и вызвать onReset. */
private fun onResetConfirm(onReset: () -> Unit, askReset: MutableState<Boolean>) {
    // The question closes before `onReset` runs. In `SettingsScreen`, `onReset` launches the reset
    // and reload of policy, settings and split.
    askReset.value = false
    onReset()
}

private fun translate(it: String): String = tr(it)

/**
 * Иконка копирования (Copy); показывается только при непустом значении.
 */
@Composable
private fun CopyRowIcon(value: String) {
    // With an empty value no icon is drawn, which matches `CopyRow` disabling the tap.
    if (value.isNotEmpty()) BagIcon(BagIcons.Copy, size = 18.dp, tint = BagColors.hint)
}

/**
 * Notice about national root certificates. It is shown when the service reported locations in
 * `fromService` or when the device's own check finds them, and it has an expandable explanation.
 */
@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    // Установлен ли сертификат НУЦ на самом устройстве; при ошибке проверки считаем, что нет.
    var own by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    // The effect is keyed on `device`, so the check reruns only for a new `DevicePermissions`
    // instance. Any exception counts as not installed, and until the check finishes `own` stays
    // false.
    LaunchedEffect(device) {
        own = runCatching { device.stateCaInstalled() }.getOrDefault(false)
    }

    // Показываем, только если сертификаты нашла служба или сама проверка устройства.
    if (fromService.isEmpty() && !own) return

    // The identity transform just joins the entries: ["A", "B"] becomes "A, B", and an empty list
    // gives an empty string.
    val where = fromService.joinToString(", ") { it }

    Column(Modifier.padding(bottom = 16.dp)) {
        // The location clause is added only when the service named at least one place; a
        // device-only finding uses the shorter sentence.
        val text = (if (where.isNotEmpty()) {
            trf(
                "На устройстве установлены сертификаты НУЦ Минцифры России ({where}).",
                "where" to where,
            )
        } else {
            tr("На устройстве установлены сертификаты НУЦ Минцифры России.")
        }) + " " + tr(
            "Их ставят для работы российских сайтов — например, банков и госуслуг.",
        )
        // The call to action is offered only until `more` becomes true, after which the button is
        // dropped and the explanation below is shown.
        BagNotice(
            text,
            tone = BagColors.blue,
            icon = BagIcons.Info,
            cta = if (!more) tr("Подробнее") else null,
            onClick = { more = true },
        )

        // Пояснение раскрывается по «Подробнее».
        if (more) {
            Text(
                tr(
                    "Это корневые сертификаты национального удостоверяющего центра. " +
                        "Сайты, подписанные ими, браузеры открывают как проверенные. " +
                        "BAG проверяет свои соединения по собственным правилам, поэтому работает " +
                        "одинаково — с этими сертификатами и без них.",
                ),
                style = BagTypography.hint,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            )

            // The extra paragraph appears only when a service-reported entry starts with one
            // particular browser's name.
            if (fromService.any { it.startsWith("Яндекс Браузер") }) {
                Text(
                    tr(
                        "В Яндекс Браузере эти сертификаты встроены: он доверяет им сам, " +
                            "независимо от настроек системы, и убрать их из браузера нельзя.",
                    ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                )
            }
        }
    }
}

// Sends a partial settings update and stores the returned settings, or a readable error on failure.
private fun settingsScreenUpdate(scope: CoroutineScope, tunnel: ApiTunnelController, settingsDelegate: MutableState<Settings?>, errorDelegate: MutableState<String?>, u: SettingsUpdate): Job =
    scope.launch { runCatching { settingsScreenLambda10(settingsDelegate, tunnel.api.updateSettings(u)) }.onFailure { settingsScreenLambda19(errorDelegate, humanError(it.message)) } }

// Updates only the tunnel part of the settings.
private fun settingsScreenTun(scope: CoroutineScope, tunnel: ApiTunnelController, settingsDelegate: MutableState<Settings?>, errorDelegate: MutableState<String?>, f: Tunnel): Job =
    settingsScreenUpdate(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(tunnel = f))

@Composable
private fun CopyRow(
    title: String,
    value: String,
) {
    // The clipboard manager is read from the composition local, so the copy goes to the platform
    // clipboard of the current window.
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) } // briefly shows copy feedback in place of the value
    val copiedValue = copied.value
    // Keyed on the copied flag. A tap sets it true, the effect waits 1800 ms and sets it false,
    // and that change relaunches the effect, which then does nothing.
    LaunchedEffect(copiedValue) { if (copied.value) { delay(1800); copied.value = false } }
    // An empty value wins over the copied state, so a row with nothing to copy always shows a
    // dash.
    val subtitle = when {
        value.isEmpty() -> "—"
        copiedValue -> tr("Скопировано")
        else -> value
    }
    // A null `onClick` for an empty value leaves the row with nothing to copy, as does the hidden
    // trailing icon.
    BagRow(
        title = title,
        subtitle = subtitle,
        leading = { Icon(Icons.Outlined.ContentCopy, null) },
        trailing = { CopyRowIcon(value) },
        onClick = if (value.isEmpty()) null else {
            { clipboard.setText(AnnotatedString(value)); copied.value = true }
        },
    )
}

private fun settingsScreenLambda9(settingsDelegate: MutableState<Settings?>): Settings? = settingsDelegate.value

/**
 * This is the store step of `settingsScreenUpdate`. A new value here recomposes every row and
 * restarts the policy-reading effect in `SettingsScreen`, which is keyed on this state.
 */
private fun settingsScreenLambda10(settingsDelegate: MutableState<Settings?>, settings: Settings?) { settingsDelegate.value = settings }

private fun settingsScreenLambda12(splitDelegate: MutableState<Split?>): Split? = splitDelegate.value

private fun settingsScreenLambda13(splitDelegate: MutableState<Split?>, split: Split?) { splitDelegate.value = split }

private fun settingsScreenLambda15(policyDelegate: MutableState<PolicyInfo?>): PolicyInfo? = policyDelegate.value

private fun settingsScreenLambda16(policyDelegate: MutableState<PolicyInfo?>, info: PolicyInfo?) { policyDelegate.value = info }

private fun settingsScreenLambda18(errorDelegate: MutableState<String?>): String? = errorDelegate.value

/**
 * This is the error step of `settingsScreenUpdate`. The same holder feeds the loading row and the
 * `LoadingOrError` under the subscription card.
 */
private fun settingsScreenLambda19(errorDelegate: MutableState<String?>, s: String?) { errorDelegate.value = s }

private fun settingsScreenLambda21(sheetDelegate: MutableState<Sheet?>): Sheet? = sheetDelegate.value

private fun settingsScreenLambda22(sheetDelegate: MutableState<Sheet?>, sheet: Sheet?) { sheetDelegate.value = sheet }

private fun settingsScreenLambda24(iconSheetDelegate: MutableState<Boolean>): Boolean = iconSheetDelegate.value

private fun settingsScreenLambda25(iconSheetDelegate: MutableState<Boolean>, z: Boolean) { iconSheetDelegate.value = z }

private fun settingsScreenLambda28(iconNoteDelegate: MutableState<String?>): String? = iconNoteDelegate.value

private fun settingsScreenLambda29(iconNoteDelegate: MutableState<String?>, s: String?) { iconNoteDelegate.value = s }

private fun settingsScreenLambda30(statusDelegate: State<Status>): Status = statusDelegate.value

private fun settingsScreenLambda32(attemptDelegate: MutableState<Int>): Int = attemptDelegate.value

private fun settingsScreenLambda33(attemptDelegate: MutableState<Int>, i: Int) { attemptDelegate.value = i }

private fun advancedGateLambda1(askingDelegate: MutableState<Boolean>): Boolean = askingDelegate.value

private fun advancedGateLambda2(askingDelegate: MutableState<Boolean>, z: Boolean) { askingDelegate.value = z }

private fun resetBlockLambda1(confirmDelegate: MutableState<Boolean>): Boolean = confirmDelegate.value

private fun resetBlockLambda2(confirmDelegate: MutableState<Boolean>, z: Boolean) { confirmDelegate.value = z }

private fun resetBlockLambda4(ownDelegate: MutableState<Boolean>): Boolean = ownDelegate.value

// Settings rows: the local network access row, the VPN and notification rows
// with their icons, and the toggle callbacks they use.
@Composable
private fun lanSwitch(
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    // The LAN value counts as on only when settings are loaded and `lanAllowed` is true; null
    // settings show off.
    val lanOn = settings?.lanAllowed == true
    val onToggle = remember(scope, tunnel) {
        { checked: Boolean ->
            lanToggleChanged(scope, tunnel, settingsDelegate, errorDelegate, checked)
        }
    }
    BagSwitch(checked = lanOn, onCheckedChange = onToggle)
}

@Composable
private fun lanAccessRow(
    connected: Boolean,
    android: Boolean,
    settings: Settings?,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    teal: Color,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    // Same value as the switch, so the row tap inverts exactly what the switch displays.
    val lanOn = settings?.lanAllowed == true
    val onRowToggle = remember(scope, tunnel) {
        { checked: Boolean ->
            lanRowToggleChanged(scope, tunnel, settingsDelegate, errorDelegate, checked)
        }
    }
    // The row tap and the switch go through two handler functions that send the same `lanAllowed`
    // update.
    BagRow(
        title = tr("Доступ к локальной сети"),
        // Outside Android a change made while connected takes effect from the next connection.
        subtitle = if (connected && !android)
            tr("Принтер, ТВ, NAS — со следующего подключения")
        else
            tr("Принтер, ТВ, NAS остаются доступны"),
        leading = { laptopPlate(teal) },
        trailing = { lanSwitch(settings, scope, tunnel, settingsDelegate, errorDelegate) },
        onClick = toggleOf(lanOn, onChange = onRowToggle),
    )
}

@Composable
private fun vpnWarningRow(device: DevicePermissions, orange: Color) {
    // Opens the system VPN settings through `DevicePermissions`; `SettingsScreen` adds this row
    // only on Android.
    BagRow(
        title = tr("Весь трафик только через туннель"),
        subtitle = tr("В настройках Android у Bag route включите «Постоянная VPN» и «Блокировать соединения без VPN» — без туннеля телефон не выйдет в сеть даже на секунду"),
        leading = { vpnWarningIcon(orange) },
        trailing = {},
        onClick = { device.openVpnSettings() },
    )
}

@Composable
private fun notificationRow(device: DevicePermissions, orange: Color) {
    // Opens the notification channel settings through `DevicePermissions`; it is also added only
    // on Android.
    BagRow(
        title = tr("Уведомление службы"),
        subtitle = tr("Уведомление «Туннель» можно выключить в настройках Android — защита продолжит работать. Значок ключа вверху экрана показывает сам Android, пока туннель включён"),
        leading = { infoIcon(orange) },
        trailing = {},
        onClick = { device.openNotificationChannel() },
    )
}

@Composable
private fun vpnWarningIcon(orange: Color) {
    BagPlate(BagIcons.Lock, orange)
}

@Composable
private fun infoIcon(orange: Color) {
    BagPlate(BagIcons.Info, orange)
}

@Composable
private fun noticeIcon(orange: Color) {
    BagPlate(BagIcons.Info, orange)
}

/**
 * Switch path for local-network access: it sends only `lanAllowed`.
 */
private fun lanToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(lanAllowed = checked))
}

/**
 * Row-tap path for the same field, with a request identical to `lanToggleChanged`.
 */
private fun lanRowToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(lanAllowed = checked))
}

private fun autoToggleChanged(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    checked: Boolean,
) {
    settingsScreenUpdate(scope = scope, tunnel = tunnel, settingsDelegate, errorDelegate, u = SettingsUpdate(autoSelectFastest = checked))
}

/**
 * Not remembered, so the callback is rebuilt on each composition; it sends only
 * `hideNotification`.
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
            settingsScreenUpdate(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(hideNotification = it))
        },
    )
}

/**
 * This overload changes the stored `hideNotification` setting, unlike the one above it, which
 * opens the system channel settings. The two are told apart by their parameter lists.
 */
@Composable
private fun notificationRow(
    s: Settings?,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    orange: Color,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
) {
    BagRow(
        title = tr("Свернуть уведомление"),
        subtitle = tr("Скрыть его нельзя — Android показывает уведомление службы всегда; " + "свёрнутое уходит в конец шторки"),
        leading = { BagPlate(BagIcons.Bell, orange) },
        trailing = { hideNotificationSwitch(s, tunnel, scope, settingsDelegate, errorDelegate) },
        // Tapping the whole row toggles the same setting as the switch.
        onClick = toggleOf(
            checked = s?.hideNotification ?: false,
            onChange = {
                settingsScreenUpdate(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(hideNotification = it))
            },
        ),
    )
}

@Composable
private fun inviteRow(onInvite: () -> Unit) {
    // Navigation row; the invite screen behind `onInvite` builds the link and QR code.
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
    // Navigation row to device linking; the same callback is handed to the subscription card as
    // `onLinkDevice`.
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
    // Navigation row to the list of devices bound to the subscription.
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
 * Builds the language sheet from `L10n.choices`, with each name passed through `tr`, and marks
 * `prefs.language`. The pick handler only saves the tag, because `onSheetPick` already closes the
 * sheet.
 */
private fun languageRowAction(prefs: UiPrefs, sheet: MutableState<Sheet?>) {
    Sheet(
        title = tr("Язык"),
        options = L10n.choices.map { (tag, name) -> tag to tr(name) },
        current = prefs.language,
        onPick = { tag ->
            prefs.chooseLanguage(tag)
        },
    ).also { sheet.value = it }
}

@Composable
private fun languageRow(prefs: UiPrefs, purple: Color, sheet: MutableState<Sheet?>) {
    val label = tr("Язык")
    // A language tag with no entry in `L10n.choices` shows the system-default label.
    val cur = L10n.choices.firstOrNull { it.first == prefs.language }?.second ?: "Как в системе"
    // Remembered per `prefs`; the sheet holder is a stable state object, so it needs no key.
    val open = remember(prefs) { { languageRowAction(prefs, sheet) } }
    BagRow(title = label, subtitle = tr(cur), leading = { languagePlate(purple) }, trailing = { Chevron() }, onClick = open)
}

@Composable
private fun scaleLeading(purple: Color) {
    BagPlate(BagIcons.Zoom, purple)
}
/**
 * Only preset tags reach this function, since the sheet offers no free input, so `toFloat` always
 * gets a decimal string.
 */
private fun applyScale(prefs: UiPrefs, tag: String) = prefs.chooseScale(tag.toFloat())

@Composable
private fun scaleRow(prefs: UiPrefs, purple: Color, sheet: MutableState<Sheet?>) {
    val label = tr("Масштаб")
    // The scale is shown as a whole percentage: a stored 1.25 gives "125 %".
    val cur = "${(prefs.scale * 100).toInt()} %"
    val open = remember(prefs) { {
        // Each key is the exact decimal string that `applyScale` parses, so a picked preset stored
        // as a float compares equal to its key on the next open.
        val choices = listOf("1.0" to "100 %", "1.15" to "115 %", "1.25" to "125 %", "1.4" to "140 %", "1.6" to "160 %")
        // Preselect the preset tag matching the current scale, or fall back to its raw value
        val selected = listOf("1.0", "1.15", "1.25", "1.4", "1.6").firstOrNull { it.toFloat() == prefs.scale }
            ?: prefs.scale.toString()
        // A scale outside the presets, for example 1.3, yields "1.3" as the current key, so the
        // sheet marks no option.
        sheet.value = Sheet(tr("Масштаб"), choices, selected) { applyScale(prefs, it) }
    } }
    BagRow(title = label, subtitle = cur, leading = { scaleLeading(purple) }, trailing = { Chevron() }, onClick = open)
}

@Composable
private fun gameOverlayLeading(purple: Color) {
    BagPlate(BagIcons.Gauge, purple)
}

private fun setGameOverlay(prefs: UiPrefs, on: Boolean) = prefs.chooseGameOverlay(on)

@Composable
private fun gameOverlaySwitch(prefs: UiPrefs) {
    // `on` is read from prefs on every composition; the setter is remembered per `prefs`.
    val on = prefs.gameOverlay
    val set = remember(prefs) { { v: Boolean -> setGameOverlay(prefs, v) } }
    BagSwitch(on, onCheckedChange = set)
}

@Composable
private fun gameOverlayRow(prefs: UiPrefs, purple: Color) {
    val label = tr("Пинг поверх игры")
    val sub = tr("Знак BAG и пинг в углу экрана, пока идёт игра")
    // The toggle reads `prefs.gameOverlay` at click time rather than capturing it, so keying the
    // remember on `prefs` alone is enough.
    val toggle = remember(prefs) { { prefs.chooseGameOverlay(!prefs.gameOverlay) } }
    BagRow(title = label, subtitle = sub, leading = { gameOverlayLeading(purple) }, trailing = { gameOverlaySwitch(prefs) }, onClick = toggle)
}

@Composable
private fun iconLeading(purple: Color) {
    BagPlate(BagIcons.Image, purple)
}

@Composable
private fun iconRow(iconNoteState: MutableState<String>, prefs: UiPrefs, purple: Color, iconSheetState: MutableState<Boolean>) {
    val label = tr("Иконка приложения")
    // A pending note replaces the current icon's title
    val ic = iconNoteState.value.ifEmpty { tr(appIconById(prefs.appIcon).title) }
    // The tap only opens the icon picker; `AppIconPicker` and `onAppIconPick` do the saving and
    // applying.
    val open = remember { { iconSheetState.value = true } }
    BagRow(title = label, subtitle = ic, leading = { iconLeading(purple) }, trailing = { Chevron() }, onClick = open)
}

@Composable
internal fun DoctorRow(
    isAndroid: Boolean,
    onDoctor: () -> Unit,
    red: Color
) {
    // The subtitle lists platform-specific checks: one set on Android, another elsewhere.
    BagRow(
        title = tr("Проверить и починить"),
        subtitle = if (isAndroid) tr("Сеть, частный DNS, батарея, сервер") else tr("Служба, маршруты, DNS, конфликты"),
        leading = { BagPlate(BagIcons.Pulse, red) },
        trailing = { Chevron() },
        onClick = onDoctor,
    )
}

@Composable
internal fun TelemetryRow(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    status: State<Status?>,
    grey: Color,
    error: MutableState<String?>,
) {
    // Telemetry state comes from the live status and reads off until the status is loaded.
    val on = status.value?.telemetry ?: false
    // Tapping the row flips the current telemetry setting.
    val onClick = remember(scope, tunnel, on) {
        { scope.launch { setTelemetryAndRefresh(tunnel, !on, error) }; Unit }
    }
    // The row tap is remembered per `on` and sends its negation, while the switch sends the value
    // it is given. Both launch `setTelemetryAndRefresh` with the shared error holder.
    BagRow(
        title = tr("Статистика качества связи"),
        subtitle = tr("Какие серверы подключаются и с каким пингом — без адресов сайтов. Помогает BAG подбирать серверы"),
        leading = { BagPlate(BagIcons.Chart, grey) },
        trailing = {
            val onCheckedChange = remember(scope, tunnel) {
                { v: Boolean -> scope.launch { setTelemetryAndRefresh(tunnel, v, error) }; Unit }
            }
            BagSwitch(on, onCheckedChange = onCheckedChange)
        },
        onClick = onClick,
    )
}

@Composable
internal fun DisclosureRow(
    onDisclosure: () -> Unit,
    grey: Color,
) {
    // Navigation row with no subtitle; the explanation lives behind `onDisclosure`.
    BagRow(
        title = tr("Как работает туннель"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Shield, grey) },
        trailing = { Chevron() },
        onClick = onDisclosure,
    )
}

@androidx.compose.runtime.Composable
private fun ShieldPlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Shield, blue,
)

// protocol
private fun selectProtocol(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, method: String) {
    // Stores the picked key in `method`. The empty key means automatic selection, which
    // `methodLabel` shows through its `else` branch.
    settingsScreenTun(scope, tunnel, settings, error, t.copy(method = method))
}

/**
 * The first option has the empty key, which stands for trying every method. The current `t.method`
 * gets the checkmark.
 */
private fun openProtocolSheet(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    sheet.value = Sheet(
        tr("Протокол подключения"),
        listOf(
            "" to tr("Автоматически — перебрать все, пока не найдётся рабочий"),
            "awg" to tr("AmneziaWG — быстрый, с шумовыми пакетами"),
            "hy2" to tr("Hysteria 2 — QUIC со сменой портов, для плохих сетей"),
            "reality" to tr("VLESS REALITY — похож на обычный HTTPS"),
            "xhttp" to tr("XHTTP — через HTTPS-запросы, когда другие не подключаются"),
        ),
        t.method,
    ) { selectProtocol(t, scope, tunnel, settings, error, it) }
}

/**
 * The click is remembered with `t` as a key, so the sheet always copies the latest tunnel when it
 * builds the update.
 */
@androidx.compose.runtime.Composable
private fun ProtocolRow(
    t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, blue: Color,
    settings: androidx.compose.runtime.MutableState<Settings?>,
    error: androidx.compose.runtime.MutableState<String?>,
    sheet: androidx.compose.runtime.MutableState<Sheet?>,
) = pro.zenridor.bag.design.components.BagRow(
    title = tr("Протокол подключения"),
    subtitle = methodLabel(t.method),
    leading = { ShieldPlate(blue) },
    trailing = { pro.zenridor.bag.design.components.Chevron() },
    onClick = remember(t, scope, tunnel) { { openProtocolSheet(t, scope, tunnel, settings, error, sheet) } },
)

@androidx.compose.runtime.Composable
private fun GlobePlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Globe, blue,
)

// dns — summary row
@androidx.compose.runtime.Composable
private fun DnsRow(t: Tunnel, onDns: () -> Unit, blue: Color) {
    // The whole `if`/`else` is appended to the resolver label. For example, dns "system" with
    // `dnsBlock` 0 gives the system label followed by the in-tunnel wording, and any non-zero
    // `dnsBlock` gives the "blockers on" wording.
    val summary = dnsLabel(t) + if (t.dnsBlock != 0) " · " + tr("блокировщики включены")
    else " · " + tr("запросы идут внутри туннеля, провайдер их не видит")
    pro.zenridor.bag.design.components.BagRow(
        title = tr("DNS в туннеле"),
        subtitle = summary,
        leading = { GlobePlate(blue) },
        trailing = { pro.zenridor.bag.design.components.Chevron() },
        onClick = onDns,
    )
}

@androidx.compose.runtime.Composable
private fun SplitPlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Split, blue,
)

// multi-hop
@androidx.compose.runtime.Composable
private fun MultihopRow(t: Tunnel, onMultihop: () -> Unit, blue: Color) {
    // "always" and "auto" have their own text; any other value, including empty, reads as off.
    val summary = when (t.multihop) {
        "always" -> tr("Всегда · через сервер входа")
        "auto" -> tr("При необходимости")
        else -> tr("Выключен")
    }
    pro.zenridor.bag.design.components.BagRow(
        title = tr("Многократный переход"),
        subtitle = summary,
        leading = { SplitPlate(blue) },
        trailing = { pro.zenridor.bag.design.components.Chevron() },
        onClick = onMultihop,
    )
}

@androidx.compose.runtime.Composable
private fun LockPlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Lock, blue,
)

/**
 * Switch path: it stores the given value in `pq`.
 */
private fun setPq(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, pq: Boolean) {
    settingsScreenTun(scope, tunnel, settings, error, t.copy(pq = pq))
}

/**
 * Remembered per `t`, for the same stale-copy reason as the row's own click lambda.
 */
@androidx.compose.runtime.Composable
private fun PqSwitch(
    t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController,
    settings: androidx.compose.runtime.MutableState<Settings?>,
    error: androidx.compose.runtime.MutableState<String?>,
) = pro.zenridor.bag.design.components.BagSwitch(
    checked = t.pq,
    onCheckedChange = remember(scope, tunnel, t) { { setPq(t, scope, tunnel, settings, error, it) } },
)

/**
 * Row-tap path: it stores the negation of the current `t.pq`.
 */
private fun togglePq(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>) {
    settingsScreenTun(scope, tunnel, settings, error, t.copy(pq = !t.pq))
}

@Composable
private fun ChartPlate(blue: Color) {
    BagPlate(BagIcons.Chart, blue)
}

@Composable
private fun FragLengthRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    val title = tr("Длина куска, байт")
    // The stored length range is shown raw as the subtitle, and the click is remembered per `t`.
    BagRow(title = title, subtitle = t.fragLength, leading = { ChartPlate(blue) }, trailing = { Chevron() }, onClick = remember(t, scope, tunnel) { { openFragLengthSheet(t, scope, tunnel, settings, error, sheet) } })
}

private fun fragLengthChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, value: String) { settingsScreenTun(scope, tunnel, settings, error, t.copy(fragLength = value)) }

/**
 * Five preset ranges, with the default "100-200". A stored value outside these keys leaves no
 * option marked.
 */
private fun openFragLengthSheet(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) { val title = tr("Длина куска, байт"); sheet.value = Sheet(title = title, options = listOf("10-20" to ("10-20 · " + tr("мелко, медленнее")), "50-100" to "50-100", "100-200" to ("100-200 · " + tr("по умолчанию")), "200-500" to "200-500", "500-1000" to ("500-1000 · " + tr("крупно, быстрее"))), current = t.fragLength, onPick = { fragLengthChanged(t, scope, tunnel, settings, error, it) }) }

@Composable
private fun ClockPlate(blue: Color) {
    BagPlate(BagIcons.Clock, blue)
}

@Composable
private fun IntervalRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    val title = tr("Интервал, мс")
    // The stored interval range is shown raw; the click is remembered per `t`.
    BagRow(title = title, subtitle = t.fragInterval, leading = { ClockPlate(blue) }, trailing = { Chevron() }, onClick = remember(t, scope, tunnel) { { openIntervalSheet(t, scope, tunnel, settings, error, sheet) } })
}

private fun intervalChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, value: String) { settingsScreenTun(scope, tunnel, settings, error, t.copy(fragInterval = value)) }

/**
 * Five preset ranges in milliseconds, with the default "10-20". The pick goes to
 * `intervalChanged`, which writes `fragInterval`.
 */
private fun openIntervalSheet(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) { val title = tr("Интервал, мс"); sheet.value = Sheet(title = title, options = listOf("1-5" to ("1-5 · " + tr("быстро")), "5-10" to "5-10", "10-20" to ("10-20 · " + tr("по умолчанию")), "20-50" to "20-50", "50-100" to ("50-100 · " + tr("медленно, надёжнее"))), current = t.fragInterval, onPick = { intervalChanged(t, scope, tunnel, settings, error, it) }) }

@Composable
private fun PulsePlate(blue: Color) {
    // «Шум» — случайные UDP-пакеты перед соединением.
    BagPlate(BagIcons.Pulse, blue)
}

private fun noiseChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, value: Boolean) { settingsScreenTun(scope, tunnel, settings, error, t.copy(noise = value)) }

@Composable
private fun NoiseSwitch(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>) {
    // Remembered per `t`, so a toggle always copies the current tunnel.
    BagSwitch(checked = t.noise, onCheckedChange = remember(scope, tunnel, t) { { value: Boolean -> noiseChanged(t, scope, tunnel, settings, error, value) } })
}

private fun noiseToggled(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, value: Boolean) { settingsScreenTun(scope, tunnel, settings, error, t.copy(noise = value)) }

@Composable
private fun NoiseRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>) {
    val title = tr("Шум")
    val subtitle = tr("Случайные UDP-пакеты перед соединением")
    // The row tap and the switch call two handlers that send the same `noise` update.
    BagRow(title = title, subtitle = subtitle, leading = { PulsePlate(blue) }, trailing = { NoiseSwitch(t, scope, tunnel, settings, error) }, onClick = toggleOf(t.noise, onChange = remember(scope, tunnel, t) { { value: Boolean -> noiseToggled(t, scope, tunnel, settings, error, value) } }))
}

// Rows of the settings list: connections, IP overrides, the LAN proxy, server details and the list icon.
@Composable
private fun myConnectionsRow(
    onImport: () -> Unit,
    blue: Color,
) = BagRow(
    title = tr("Мои подключения"),
    subtitle = tr("Свои конфиги AmneziaWG и WireGuard"),
    leading = { BagPlate(BagIcons.Key, blue) },
    trailing = { Chevron() },
    onClick = onImport,
)

/**
 * Navigation row to the server address override screen.
 */
@Composable
private fun overridesRow(
    onOverrides: () -> Unit,
    blue: Color,
) = BagRow(
    title = tr("Переопределение IP-адресов"),
    subtitle = tr("Свои адреса серверов, если обычные недоступны"),
    leading = { BagPlate(BagIcons.Server, blue) },
    trailing = { Chevron() },
    onClick = onOverrides,
)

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
            // While the proxy is enabled, the status LAN address is shown once it is known.
            // Otherwise the configured port appears, for example port 1080 gives "порт 1080 · …".
            statusDelegate.value?.lanAddr.orEmpty()
                .ifEmpty { trf("порт {port} · поднимется с туннелем", "port" to lp.port) }
        } else {
            tr("Телевизор или приставка — через ваш туннель")
        },
    leading = { BagPlate(BagIcons.Tv, teal) },
    trailing = { Chevron() },
    onClick = onLanProxy,
)

/**
 * Writes the local `prefs.advanced` flag directly, without a server call. The same row also
 * appears in the advanced block.
 */
@Composable
private fun serverDetailsRow(
    prefs: UiPrefs,
    purple: Color,
) = BagRow(
    title = tr("Подробности серверов"),
    subtitle = tr("Протоколы и транспорт в списке серверов"),
    leading = { BagPlate(BagIcons.Layers, purple) },
    trailing = { BagSwitch(prefs.advanced, onCheckedChange = remember(prefs) { { prefs.chooseAdvanced(it) } }) },
    onClick = toggleOf(prefs.advanced, onChange = remember(prefs) { { prefs.chooseAdvanced(it) } }),
)

@Composable
private fun listPlate(grey: Color) = BagPlate(BagIcons.List, grey)

/**
 * Main settings tab. It loads `Settings` through `tunnel.loadSettings` and reloads whenever
 * `attempt` changes. It reads the policy again after each settings change, then lays out a
 * `LazyColumn` of grouped rows. Every state holder is created here and passed down, so all row
 * handlers write into one settings value and one error slot. The advanced block joins the list
 * only while `SettingsUi.expanded` is true, and the pickers are drawn after the list.
 */
@Composable
internal fun SettingsScreen(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    device: DevicePermissions,
    onLogs: () -> Unit,
    onApps: () -> Unit,
    onSplit: () -> Unit,
    onDoctor: () -> Unit = {},
    onDisclosure: () -> Unit,
    onLanProxy: () -> Unit,
    onImport: () -> Unit,
    onGames: () -> Unit,
    onBugReport: () -> Unit,
    onInvite: () -> Unit,
    onLinkTv: () -> Unit,
    onDevices: () -> Unit,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
    onOverrides: () -> Unit,
) {
    // Live tunnel status; it is null until the controller publishes one, and the rows fall back to
    // defaults until then.
    val statusState = tunnel.status.collectAsState()
    // One error slot for load failures and update failures. It is shown in the loading row before
    // the first load and under the subscription card afterwards.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // A retry counter: each increment restarts the settings-load effect below.
    val attemptState = remember { mutableStateOf(0) }
    var attempt by attemptState
    val settingsState = remember { mutableStateOf<Settings?>(null) }
    var settings by settingsState
    val split = remember { mutableStateOf<Split?>(null) }
    val policy = remember { mutableStateOf<PolicyInfo?>(null) }
    // Holds the one open choice sheet, or null; the rows replace it and `onSheetPick` clears it.
    val sheet = remember { mutableStateOf<Sheet?>(null) }
    val iconSheet = remember { mutableStateOf(false) }
    // An empty string means no note, so `iconRow` shows the icon's title instead.
    val iconNote = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val android = device.android
    // True only when a status is loaded and it reports connected; this disables the kill-switch
    // row and changes the LAN wording.
    val connected = statusState.value?.connected == true
    val blue = BagColors.blue
    val teal = BagColors.teal
    val orange = BagColors.warn
    val purple = BagColors.purple
    val grey = BagColors.hint
    val red = BagColors.danger

    // Runs on first composition and again whenever `attempt` changes. An `Ok` result fills the
    // settings, and a `Failure` fills the error through `describeFailure`.
    LaunchedEffect(attempt) {
        when (val r = tunnel.loadSettings()) {
            is ApiResult.Ok -> settings = r.value
            is ApiResult.Failure -> error = describeFailure(r)
        }
    }
    // The recommendation follows what the service stored: it is read again after every change.
    LaunchedEffect(settingsState.value) { runCatching { policy.value = tunnel.api.policy() } }

    // Snapshot of the settings for this composition, so the null check below smart-casts for the
    // rest of the list.
    val s = settings
    // When settings are missing or carry no LAN proxy, a default `LanProxy()` stands in, so the
    // proxy row can always be drawn.
    val lp = s?.lanProxy ?: LanProxy()

    val listState = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        TabHeader(Tab.Settings.label)
        LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.fillMaxSize()) {
            // Nothing loaded yet: only the loading/retry row and the footer.
            if (s == null) {
                item {
                    // Before the first successful load, this row doubles as the retry button: a
                    // tap clears the error and increments `attempt`.
                    BagRow(
                        title = if (error == null) tr("Загружаем настройки…") else tr("Не удалось загрузить настройки"),
                        subtitle = error,
                        leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
                        onClick = { error = null; attempt++ },
                    )
                }
                item {
                    Text(tunnel.versionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Ends the list early, so no setting row composes against null settings.
                return@LazyColumn
            }
            // The subscription card also shows the shared error with its own retry.
            item { settingsSubscriptionItem(tunnel, statusState, errorState, attemptState, onLinkTv) }
            // A null status passes an empty list, so the notice then depends only on the device's
            // own check.
            item { StateCaNotice(device, statusState.value?.stateCa.orEmpty()) }
            item { PermissionsCard(device) }
            item {
                // `listOfNotNull` drops the Android-only entries. A non-Android device gets three
                // rows and an Android device six: three system-settings rows are added, and the
                // kill switch there cannot be changed.
                BagGroup(
                    null,
                    items = listOfNotNull<@Composable () -> Unit>(
                        { autoConnectRow(s, scope, tunnel, orange, settingsState, errorState) },
                        { killSwitchRow(android, connected, s, scope, tunnel, orange, settingsState, errorState) },
                        { lanAccessRow(connected, android, s, scope, tunnel, teal, settingsState, errorState) },
                        // These rows speak of Android's own settings.
                        if (android) { { vpnWarningRow(device, orange) } } else null,
                        if (android) { { notificationRow(device, orange) } } else null,
                        if (android) { { notificationRow(s, tunnel, scope, orange, settingsState, errorState) } } else null,
                    ),
                )
            }
            // Navigation group: game mode, split sites and apps, device linking, devices and
            // invites.
            item {
                BagGroup(
                    null,
                    items = listOf<@Composable () -> Unit>(
                        { gameModeRow(s.tunnel, onGames, purple) },
                        { splitSitesRow(onSplit, blue) },
                        { splitAppsRow(onApps, blue) },
                        { linkTvRow(onLinkTv, teal) },
                        { devicesRow(onDevices, teal) },
                        { inviteRow(onInvite) },
                    ),
                )
            }
            // Appearance group. Every row here writes `UiPrefs` locally; language and scale open a
            // sheet.
            item {
                BagGroup(
                    null,
                    items = listOf<@Composable () -> Unit>(
                        { languageRow(prefs, purple, sheet) },
                        { scaleRow(prefs, purple, sheet) },
                        { gameOverlayRow(prefs, purple) },
                        { iconRow(iconNote, prefs, purple, iconSheet) },
                        { serverDetailsRow(prefs, purple) },
                    ),
                )
            }
            // Help group: diagnostics, telemetry, disclosure and bug report. The advanced gate
            // follows it inside the same list item.
            item {
                BagGroup(
                    null,
                    items = listOf<@Composable () -> Unit>(
                        { DoctorRow(android, onDoctor, red) },
                        { TelemetryRow(scope, tunnel, statusState, grey, errorState) },
                        { DisclosureRow(onDisclosure, grey) },
                        { BagRow(title = tr("Сообщить об ошибке"), leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onBugReport) },
                    ),
                )
                Spacer(Modifier.height(16.dp))
                AdvancedGate()
                Spacer(Modifier.height(16.dp))
            }
            // The advanced items are added only while the gate is open, and the policy card only
            // once the policy has been read at least once.
            if (SettingsUi.expanded) {
                item {
                    tunnelSettingsItem(
                        s.tunnel, android, scope, tunnel, blue, settingsState, errorState, sheet, onDns, onMultihop,
                        onImport, onOverrides, lp, onLanProxy, statusState, teal, prefs, purple, onLogs, grey,
                    )
                }
                // The card's `onReset` launches `resetAndReload` in the screen scope with the
                // policy, settings, split and error holders.
                policy.value?.let { p ->
                    item { PolicyCard(p) { scope.launch { resetAndReload(tunnel, policy, settingsState, split, errorState) } } }
                }
            }
            // `aboutSection` appends its own two items, so the reset and account blocks sit
            // between the groups and the version footer.
            aboutSection(tunnel, prefs, scope, settingsState, split, policy, statusState, grey)
            item {
                Text(tunnel.versionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // At most one sheet is open at a time, because each row replaces the holder; the picker is
    // drawn while the holder is non-null.
    sheet.value?.let { SheetPicker(it, sheet) }
    // The icon picker has its own boolean holder because it lists `AppIconChoice` entries rather
    // than string keys.
    if (iconSheet.value) AppIconPicker(prefs, iconSheet, iconNote)
}

/** Лист выбора: варианты списком, текущий отмечен. */
@Composable
private fun SheetPicker(sh: Sheet, sheetState: MutableState<Sheet?>) {
    // Dismissing or cancelling clears the holder without calling `onPick`, so the stored value
    // stays unchanged.
    AlertDialog(
        onDismissRequest = { sheetState.value = null },
        title = { Text(sh.title) },
        text = {
            Column {
                for ((key, label) in sh.options) {
                    // Only the option whose key equals `sh.current` gets the checkmark; tapping
                    // any option goes through `onSheetPick`.
                    BagRow(label, trailing = if (key == sh.current) { { BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand) } } else null, onClick = { onSheetPick(sh, sheetState, key) })
                }
            }
        },
        confirmButton = { BagTextButton(tr("Отмена"), { sheetState.value = null }) },
    )
}

/** Выбор значка окна. */
@Composable
private fun AppIconPicker(prefs: UiPrefs, iconSheet: MutableState<Boolean>, iconNote: MutableState<String>) {
    // Icon chooser. It scrolls, because the list length comes from `appIconChoices`, and it marks
    // the entry whose id matches `prefs.appIcon`.
    AlertDialog(
        onDismissRequest = { iconSheet.value = false },
        title = { Text(tr("Иконка приложения")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A pick saves the id, applies it and stores the returned note through
                // `onAppIconPick`; cancel or dismiss only closes the dialog.
                for (c in appIconChoices) {
                    BagRow(
                        tr(c.title),
                        leading = { Image(painterResource(c.drawable), null, Modifier.size(24.dp)) },
                        trailing = if (c.id == prefs.appIcon) { { BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand) } } else null,
                        onClick = { onAppIconPick(prefs, iconSheet, iconNote, c) },
                    )
                }
            }
        },
        confirmButton = { BagTextButton(tr("Отмена"), { iconSheet.value = false }) },
    )
}
