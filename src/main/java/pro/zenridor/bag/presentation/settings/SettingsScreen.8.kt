package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.theme.BagColors
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun quantumTunnel(
    blue: Color,
    scope: CoroutineScope,
    controller: ApiTunnelController,
    tunnel: Tunnel,
    settings: MutableState<Settings>,
    error: MutableState<String>,
) {
    // The click lambda is keyed on scope, controller and tunnel, so it is rebuilt whenever the
    // tunnel changes. The trailing slot gets the same state holders as the click.
    BagRow(
        title = tr("Квантово-устойчивый туннель"),
        sub =
            tr(
                "Только квантово-устойчивые пути серверов BAG " +
                  "(AmneziaWG и VLESS, ML-KEM-768): записанный сегодня трафик не " +
                  "расшифровать и квантовым компьютером. Нет такого пути — спросим, " +
                  "подключаться ли обычным"
            ),
        icon = { quantumTunnelIcon(blue) },
        trailing = { quantumTunnelTrailing(tunnel, scope, controller, settings, error) },
        onClick =
            remember(scope, controller, tunnel) {
                {
                    quantumTunnelClick(
                        tunnel = tunnel,
                        scope = scope,
                        controller = controller,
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
    settings: MutableState<Settings>,
    error: MutableState<String>,
    sheet: MutableState<Sheet>,
) {
    // The remember key includes tunnel, so each new tunnel value builds a fresh lambda. That way
    // copy() starts from the current fields instead of an earlier capture that would roll other
    // settings back.
    BagRow(
        title = tr("Порт AmneziaWG"),
        sub = if (tunnel.awgPort == 0) tr("Автоматически") else tunnel.awgPort.toString(),
        icon = { BagPlate(BagIcons.Server, blue) }, trailing = { BagIcon(BagIcons.Right, BagColors.Fg4, 18.dp) },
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
                            // The preset keys are all digit strings, so toInt() cannot fail here.
                            // A choice of "0" is stored as 0, which the subtitle shows as
                            // "Автоматически".
                            applyTunnel(scope, controller, settings, error, tunnel.copy(awgPort = it.toInt()))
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
    settings: MutableState<Settings>,
    error: MutableState<String>,
    sheet: MutableState<Sheet>,
) {
    BagRow(
        title = tr("Тип IP"), sub = ipModeLabel(tunnel.ipMode), icon = { BagPlate(BagIcons.Hash, blue) },
        trailing = { BagIcon(BagIcons.Right, BagColors.Fg4, 18.dp) },
        onClick =
            remember(tunnel, scope, controller) {
                {
                    // Sheet gets a title, key-to-label pairs and the selected key, which is the
                    // current ipMode. The chosen key is stored in ipMode as-is, and ipModeLabel
                    // turns it back into the subtitle.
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
                            applyTunnel(scope, controller, settings, error, tunnel.copy(ipMode = it))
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
    settings: MutableState<Settings>,
    error: MutableState<String>,
    checked: Boolean,
) {
    // Only merge changes. Every other field comes from the tunnel passed in, so an older tunnel
    // here would also reset those fields.
    applyTunnel(scope, controller, settings, error, tunnel.copy(merge = checked))
}
