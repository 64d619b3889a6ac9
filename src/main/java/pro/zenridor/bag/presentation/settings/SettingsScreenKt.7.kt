package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@androidx.compose.runtime.Composable
private fun ShieldPlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Shield, blue,
)

// protocol
private fun selectProtocol(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, method: String) {
    // Only the method field changes. Every other field of t is saved as it was, so a stale t would
    // overwrite newer edits. The empty string stands for automatic selection.
    SettingsScreenTun(scope, tunnel, settings, error, t.copy(method = method))
}

private fun openProtocolSheet(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    // The first entry's empty key is the automatic option. t.method is passed so the sheet can
    // mark the current choice.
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
 * The click lambda is remembered with t as a key, so it is rebuilt when the tunnel changes and
 * opens the sheet with the current t.
 */
@androidx.compose.runtime.Composable
private fun ProtocolRow(
    t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, blue: Color,
    settings: androidx.compose.runtime.MutableState<Settings?>,
    error: androidx.compose.runtime.MutableState<String?>,
    sheet: androidx.compose.runtime.MutableState<Sheet?>,
) = pro.zenridor.bag.design.components.BagRow(
    title = tr("Протокол подключения"),
    sub = methodLabel(t.method),
    idIcon = { ShieldPlate(blue) },
    trailing = { pro.zenridor.bag.design.components.BagChevron() },
    onClick = remember(t, scope, tunnel) { { openProtocolSheet(t, scope, tunnel, settings, error, sheet) } },
)

@androidx.compose.runtime.Composable
private fun GlobePlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Globe, blue,
)

// dns — summary row
@androidx.compose.runtime.Composable
private fun DnsRow(t: Tunnel, onDns: () -> Unit, blue: Color) {
    // Any non-zero dnsBlock counts as blockers enabled. Zero shows the in-tunnel privacy note
    // instead. The whole if/else is appended after dnsLabel.
    val summary = dnsLabel(t) + if (t.dnsBlock != 0) " · " + tr("блокировщики включены")
    else " · " + tr("запросы идут внутри туннеля, провайдер их не видит")
    pro.zenridor.bag.design.components.BagRow(
        title = tr("DNS в туннеле"),
        sub = summary,
        idIcon = { GlobePlate(blue) },
        trailing = { pro.zenridor.bag.design.components.BagChevron() },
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
    // Any value other than "always" or "auto", including an empty one, is shown as off.
    val summary = when (t.multihop) {
        "always" -> tr("Всегда · через сервер входа")
        "auto" -> tr("При необходимости")
        else -> tr("Выключен")
    }
    pro.zenridor.bag.design.components.BagRow(
        title = tr("Многократный переход"),
        sub = summary,
        idIcon = { SplitPlate(blue) },
        trailing = { pro.zenridor.bag.design.components.BagChevron() },
        onClick = onMultihop,
    )
}

@androidx.compose.runtime.Composable
private fun LockPlate(blue: Color) = pro.zenridor.bag.design.components.BagPlate(
    pro.zenridor.bag.design.components.BagIcons.Lock, blue,
)

private fun setPq(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>, pq: Boolean) {
    SettingsScreenTun(scope, tunnel, settings, error, t.copy(pq = pq))
}

/**
 * onChange is remembered with t as a key, so the saved copy starts from the tunnel currently
 * shown.
 */
@androidx.compose.runtime.Composable
private fun PqSwitch(
    t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController,
    settings: androidx.compose.runtime.MutableState<Settings?>,
    error: androidx.compose.runtime.MutableState<String?>,
) = pro.zenridor.bag.design.components.BagSwitch(
    checked = t.pq,
    onChange = remember(scope, tunnel, t) { { setPq(t, scope, tunnel, settings, error, it) } },
)

/**
 * The new value is the negation of t.pq, so a stale t would save the wrong state.
 */
private fun togglePq(t: Tunnel, scope: kotlinx.coroutines.CoroutineScope, tunnel: ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings?>, error: androidx.compose.runtime.MutableState<String?>) {
    SettingsScreenTun(scope, tunnel, settings, error, t.copy(pq = !t.pq))
}
