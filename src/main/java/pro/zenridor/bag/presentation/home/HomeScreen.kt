/*
 * Builds the main window screen from two observed streams: the view model's UI state and the
 * tunnel controller's server list. The status card, the switch, the error and post-quantum notices
 * and the server list are driven by `vm`. The free-plan card, the game-mode switch and the cabinet
 * button call the tunnel controller. Those calls run in coroutines from `rememberCoroutineScope`,
 * so they are cancelled when the screen leaves composition. Errors that are local to one action
 * are kept in `remember` state and shown under the control that caused them.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.Chevron
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.elapsedText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatSpeed
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Открыть личный кабинет; если служба не ответила, карточка остаётся как была. */
suspend fun openCabinet(api: BagApi) {
    // Any failure is swallowed, so callers never see an error from this helper.
    runCatching { api.openCabinet() }
}

/** Главный экран: переключатель туннеля, сервер, скорость, ошибки, игры и кабинет. */
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    tunnel: ApiTunnelController,
    advanced: Boolean,
    onSettings: () -> Unit,
    onNotices: () -> Unit,
) {
    // `collectAsState` recomposes the screen on each new UI state; `servers` does the same for the
    // list.
    val ui by vm.ui.collectAsState()
    val servers by tunnel.servers.collectAsState()
    val scope = rememberCoroutineScope()
    val status = ui.status
    var cabinetError by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = BagSpacing.page)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("BAG", style = BagTypography.title, modifier = Modifier.weight(1f))
            BagIconButton(BagIcons.Bell, onNotices)
            BagIconButton(BagIcons.Settings, onSettings)
        }
        // A null status means no report has arrived yet. The card is shown only once a status
        // exists without a subscription, so it does not flash before the service answers.
        if (status != null && status.subscription == null) {
            Spacer(Modifier.height(BagSpacing.l))
            FreePlanCard(tunnel)
        }
        Spacer(Modifier.height(BagSpacing.l))
        BagCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The local `st` makes the smart cast to `TunnelState.Error` below possible.
                    val st = ui.state
                    Text(
                        when (st) {
                            TunnelState.Unknown -> tr("Нет связи со службой")
                            TunnelState.Disconnected -> tr("Отключено")
                            TunnelState.Connecting -> tr("Подключаемся…")
                            TunnelState.Connected -> tr("Подключено")
                            TunnelState.Waiting -> tr("Ждём сеть")
                            is TunnelState.Error -> vm.errorText(st.error)
                        },
                        style = BagTypography.heading,
                        color = if (st is TunnelState.Error) BagColors.danger else BagColors.text,
                    )
                    // Details appear only when the state is `Connected` and a status exists;
                    // `Connecting` shows the heading alone.
                    if (st.isUp && status != null) {
                        // `since` is a string holding epoch milliseconds. If it does not parse,
                        // the elapsed part is dropped. For example, profile "Home" with a valid
                        // `since` gives "Home · <elapsed>", while an empty profile with a bad
                        // `since` gives an empty line.
                        val since = status.since.toLongOrNull()
                        Text(
                            listOfNotNull(
                                status.profile.takeIf { it.isNotEmpty() },
                                since?.let { elapsedText(nowEpochMillis() - it) },
                            ).joinToString(" · "),
                            style = BagTypography.hint,
                        )
                        Text("↑ ${formatSpeed(ui.upRate)}   ↓ ${formatSpeed(ui.downRate)}", style = BagTypography.body)
                        // The total shown is the sum of uploaded and downloaded bytes from the
                        // status.
                        Text(trf("Передано: {bytes}", "bytes" to formatBytes(status.up + status.down)), style = BagTypography.hint)
                    }
                }
                // The switch also shows "on" while connecting, so a tap during a connection
                // attempt goes to `toggle`; it is disabled only while `ui.busy` is set.
                BagSwitch(checked = ui.state.isUp || ui.state.isBusy, enabled = !ui.busy) { vm.toggle() }
            }
        }
        // This is the view model's general error, separate from an `Error` tunnel state shown in
        // the heading.
        ui.error?.let {
            Spacer(Modifier.height(BagSpacing.l))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
        // The offer to connect without post-quantum protection appears only while `pqFailed` is
        // set.
        if (ui.pqFailed) {
            Spacer(Modifier.height(BagSpacing.l))
            BagNotice(
                tr("У этого сервера нет квантово-устойчивого пути. Подключиться обычным?"),
                BagColors.warn,
                BagIcons.Warning,
                cta = tr("Подключиться без квантовой защиты"),
                onClick = { vm.connectWithoutPQ() },
            )
        }
        // The game card appears only when the status carries game data; `gamePending` is
        // remembered inside it, so it resets whenever the card disappears.
        status?.game?.let { game ->
            val gamePending = remember { mutableStateOf<Boolean?>(null) }
            // The status has caught up with the switch: nothing is pending any more.
            LaunchedEffect(game.enabled) { if (gamePending.value == game.enabled) resetGamePending(gamePending) }
            Spacer(Modifier.height(BagSpacing.l))
            BagCard(Modifier.fillMaxWidth()) {
                BagRow(
                    title = tr("Игровой режим"),
                    subtitle = tr("Ниже пинг в играх"),
                    leading = { BagIcon(BagIcons.Gamepad, 20.dp, BagColors.purple) },
                    trailing = {
                        BagSwitch(gamePending.value ?: game.enabled) { want ->
                            gamePending.value = want
                            // The switch already shows `want` through `gamePending`; the request
                            // runs in the screen scope and is handed the pending state.
                            scope.launch { applyGamesWant(tunnel, want, gamePending) }
                        }
                    },
                )
            }
        }
        Spacer(Modifier.height(BagSpacing.l))
        // The check mark follows `ui.selection`; a tap only reports the choice to `vm.select`.
        ServerList(servers, ui.selection, advanced) { vm.select(it) }
        Spacer(Modifier.height(BagSpacing.l))
        BagTextButton(tr("Личный кабинет"), {
            scope.launch {
                // The old message is cleared before each attempt, so a stale error does not stay
                // next to a new try.
                cabinetError = null
                runCatching { homeOpenCabinet(tunnel) }.onFailure { cabinetError = humanError(it.message) }
            }
        })
        cabinetError?.let { BagNotice(it, BagColors.danger, BagIcons.XCircle) }
        Spacer(Modifier.height(BagSpacing.xl))
    }
}

/**
 * Shows "Auto" first, then one row per server. The chosen row gets a check mark and every other
 * server row gets a chevron. The match uses data-class equality on the name, so two servers with
 * the same name would both be marked.
 */
@Composable
private fun ServerList(servers: List<BagServer>, selection: ServerSelection, advanced: Boolean, onSelect: (ServerSelection) -> Unit) {
    val mark: @Composable () -> Unit = { BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand) }
    BagGroup(
        tr("СЕРВЕР"),
        listOf<@Composable () -> Unit>({
            BagRow(
                tr("Автоматически"),
                tr("Самый быстрый сейчас"),
                trailing = if (selection == ServerSelection.Auto) mark else null,
                onClick = { onSelect(ServerSelection.Auto) },
            )
        }) + servers.map { s ->
            @Composable {
                BagRow(
                    s.name,
                    if (advanced) listOf(s.country, s.protocol, s.transport).filter { it.isNotEmpty() }.joinToString(" · ") else s.country,
                    trailing = if (selection == ServerSelection.Server(s.name)) mark else { { Chevron() } },
                    onClick = { onSelect(ServerSelection.Server(s.name)) },
                )
            }
        },
    )
}

/** Карточка бесплатного тарифа, пока у аккаунта нет тарифа. */
@Composable
fun FreePlanCard(tunnel: ApiTunnelController) {
    // The plan starts as a default `FreePlan()` and lives only while the card is composed, so
    // after the card leaves and returns it shows the default again.
    val plan = remember { mutableStateOf(FreePlan()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    BagCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Бесплатный тариф"), style = BagTypography.heading)
            if (plan.value.active) {
                Text(trf("Активирован: {total}", "total" to formatBytes(plan.value.total)), style = BagTypography.body)
            } else {
                Text(tr("Подписки нет. Активируйте бесплатный тариф — или продлите в кабинете."), style = BagTypography.hint)
                BagButton(tr("Активировать бесплатно"), {
                    // `busy` and `error` are set before the coroutine starts, so the button shows
                    // loading and the old message goes away immediately; `activateFreePlan`
                    // receives all three states.
                    busy.value = true
                    error.value = ""
                    scope.launch { activateFreePlan(tunnel, plan, error, busy) }
                }, Modifier.fillMaxWidth(), loading = busy.value)
            }
            BagTextButton(tr("Кабинет"), {
                // A cabinet failure writes to the same `error` slot as activation, so the newer
                // message replaces the older.
                scope.launch { runCatching { freePlanOpenCabinet(tunnel) }.onFailure { error.value = humanError(it.message) } }
            })
            // An empty string means there is no error to show.
            if (error.value.isNotEmpty()) BagNotice(error.value, BagColors.danger, BagIcons.XCircle)
        }
    }
}
