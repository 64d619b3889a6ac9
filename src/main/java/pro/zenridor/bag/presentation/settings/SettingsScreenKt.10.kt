package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun AdvancedGate() {
    var asking by remember { mutableStateOf(false) }

    // Collapsing is immediate; expanding asks for confirmation first.
    BagRow(
        title = if (SettingsUi.expanded) tr("Скрыть расширенные настройки")
                else tr("Расширенные настройки"),
        subtitle = if (SettingsUi.expanded) null
                   else tr("Для опытных: протоколы, DNS, пакеты, свои серверы"),
        leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
        trailing = { Text("›") },
        onClick = {
            if (SettingsUi.expanded) SettingsUi.expanded = false else asking = true
        },
    )

    // The confirm dialog is only composed while asking is set.
    if (!asking) return
    AlertDialog(
        onDismissRequest = { asking = false },
        title = { Text(tr("Расширенные настройки")) },
        confirmButton = { TextButton(onClick = { asking = false; SettingsUi.expanded = true }) { Text(tr("Показать")) } },
        dismissButton = { TextButton(onClick = { asking = false }) { Text(tr("Отмена")) } },
    )
}

/**
 * Reset row with a confirm dialog. The dialog stays open until the reset succeeds, then calls
 * onDone.
 */
@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs, onDone: () -> Unit) {
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var own by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each opening starts with the switch off and no earlier error.
    BagRow(
        title = tr("Сбросить настройки"),
        subtitle = if (done) tr("Готово: настройки как после установки")
                  else tr("Вернуть всё как после установки. Аккаунт останется"),
        leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
        onClick = { confirm = true; own = false; err = null },
    )

    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!busy) confirm = false },
            title = { Text(tr("Сбросить настройки?")) },
            text = {
                Column {
                    Text(tr("Все тумблеры, приоритеты и данные возвращаются как после установки. Вы останетесь в аккаунте; философия «не связываться» сохранится."))
                    Spacer(Modifier.height(2.dp)); Spacer(Modifier.height(8.dp))
                    BagRow(
                        title = tr("Удалить и мои подключения"),
                        subtitle = tr("Свои конфиги AmneziaWG и WireGuard"),
                        leading = { Ic(Tab.Profiles, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
                        onClick = toggleOf(own) { own = it },
                        trailing = { BagSwitch(checked = own, onCheckedChange = { own = it }) },
                    )
                    // err is delegated state and cannot be smart-cast, hence the fallback.
                    if (err != null) { Spacer(Modifier.height(6.dp)); Text(err ?: "", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(enabled = !busy, onClick = {
                if (busy) return@TextButton
                scope.launch {
                    busy = true; err = null
                    // The account is always kept; own profiles are deleted only when the switch is
                    // on.
                    when (val r = tunnel.resetToBaseline(accountPurge = false, deleteOwnProfiles = own)) {
                        is ApiResult.Ok -> { tunnel.reprobeVpn(); prefs.resetLocalState(); confirm = false; done = true; onDone() }
                        is ApiResult.Failure -> err = describeFailure(r)
                    }
                    // Reached after either outcome, so the buttons are enabled again; on failure
                    // the dialog stays open with err shown.
                    busy = false
                }
            }) { Text(if (busy) tr("Сбрасываем…") else tr("Сбросить")) } },
            dismissButton = { TextButton(enabled = !busy, onClick = { confirm = false }) { Text(tr("Отмена")) } },
        )
    }
}

/**
 * Settings screen: loads Settings on entry and routes each row to its callback. onDoctor defaults
 * to a no-op.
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
    val status by tunnel.connection.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the effect key; its value has no other meaning.
    var attempt by remember { mutableStateOf(0) }
    var settings by remember { mutableStateOf<Settings?>(null) }
    val android = device.android

    // Runs again whenever attempt changes; a new key cancels any load still running. Both the
    // retry row and a finished reset trigger a reload by bumping attempt.
    LaunchedEffect(attempt) {
        when (val r = tunnel.loadSettings()) {
            is ApiResult.Ok -> settings = r.value
            is ApiResult.Failure -> error = describeFailure(r)
        }
    }

    // Local copy so the delegated state can be smart-cast to non-null after the check below.
    val s = settings
    // A default LanProxy keeps this non-null. Its only reader is built after the null check, so
    // the default is never shown.
    val lp = s?.lanProxy ?: LanProxy()

    val lazyListStateCache = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        TabHeader(Tab.Settings.label)
        LazyColumn(state = lazyListStateCache, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.fillMaxSize()) {
            // Nothing loaded yet: only the loading/retry row and the footer.
            if (s == null) {
                // Tapping clears the old error and reloads. A tap during loading also restarts the
                // load.
                item {
                    BagRow(
                        title = if (error == null) tr("Загружаем настройки…") else tr("Не удалось загрузить настройки"),
                        subtitle = error,
                        leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
                        onClick = { error = null; attempt++ },
                    )
                }
                // The version label is shown even when settings never load.
                item {
                    Text(tunnel.versionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Stops adding items so no row below is built without loaded settings.
                return@LazyColumn
            }
            item {
                // The TV link row is only offered on Android.
                if (android) {
                    BagRow(title = tr("Подключить телевизор"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onLinkTv)
                }
                BagRow(title = tr("Игры"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onGames)
                BagRow(title = tr("Раздельное туннелирование"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onSplit)
                BagRow(title = tr("Приложения"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onApps)
                BagRow(title = tr("Пригласить друга"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onInvite)
                BagRow(title = tr("Устройства"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onDevices)
                BagRow(title = tr("Сообщить об ошибке"), leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onBugReport)
                BagRow(title = tr("Диагностика"), leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onDoctor)
                BagRow(title = tr("О данных"), leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onDisclosure)
                AdvancedGate()
            }
            // These rows only appear after AdvancedGate has expanded the section.
            if (SettingsUi.expanded) {
                item {
                    BagRow(title = tr("DNS"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onDns)
                    BagRow(title = tr("Мультихоп"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onMultihop)
                    BagRow(title = tr("Импорт конфигурации"), leading = { Ic(Tab.Profiles, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onImport)
                    BagRow(title = tr("Исключения"), leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onOverrides)
                    // The LAN proxy row is only offered on Android; its subtitle reflects the
                    // loaded lanProxy.enabled.
                    if (android) {
                        BagRow(
                            title = tr("Прокси для локальной сети"),
                            subtitle = if (lp.enabled) tr("Включён") else null,
                            leading = { Ic(Tab.Settings, 18, pro.zenridor.bag.presentation.common.Tone.Accent) },
                            onClick = onLanProxy,
                        )
                    }
                    BagRow(title = tr("Журнал"), leading = { Ic(Tab.Help, 18, pro.zenridor.bag.presentation.common.Tone.Accent) }, onClick = onLogs)
                }
            }
            item {
                // Clearing settings puts the screen back to the loading row, and bumping attempt
                // fetches the values left by the reset.
                ResetBlock(tunnel, prefs) { settings = null; attempt++ }
            }
            item {
                Text(tunnel.versionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
