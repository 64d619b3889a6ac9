package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun muxRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Long,
    settings: MutableState<Settings>,
    error: MutableState<String>,
) {
    val title = tr("Мультиплексирование")
    // The switch and a tap on the row both pass the same copy of t to tun, so either control
    // applies the same change.
    BagRow(
        title = title,
        subtitle = tr("Быстрее старт; выключено — надёжнее"),
        leading = { muxIcon(blue) },
        trailing = { BagSwitch(t.mux) { tun(scope, tunnel, settings, error, t.copy(mux = it)) } },
        onClick = toggleOf(t.mux) { tun(scope, tunnel, settings, error, t.copy(mux = it)) },
    )
}

@Composable
private fun dpiRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Long,
    settings: MutableState<Settings>,
    error: MutableState<String>,
    sheet: MutableState<Sheet?>,
) {
    val title = tr("Фрагментация пакетов")
    // Each pair holds the key written to the tunnel first and its translated label second; only
    // the key is stored.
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
                // The copy is built from the t captured when this row was composed, so the choice
                // is applied on top of that snapshot.
                tun(scope, tunnel, settings, error, t.copy(dpi = it))
            }
        },
    )
}

@Composable
private fun fragPacketsRow(
    t: Tunnel,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    blue: Long,
    settings: MutableState<Settings>,
    error: MutableState<String>,
    sheet: MutableState<Sheet?>,
) {
    val title = tr("Какие пакеты делить на части")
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
                // Stores the key itself, such as "1-2" or "tlshello", in fragPackets; the
                // translated text only appears in the sheet.
                tun(scope, tunnel, settings, error, t.copy(fragPackets = it))
            }
        },
    )
}
