package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr

@Composable
private fun ChartPlate(blue: Color) {
    BagPlate(BagIcons.Chart, blue)
}

@Composable
private fun FragLengthRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    // The sheet builds its title from the same tr key, so the row and sheet headings match.
    val title = tr("Длина куска, байт")
    // Keyed on t so the handler copies the current tunnel. A stale t would send old values back
    // for the other fields.
    BagRow(title = title, subtitle = t.fragLength, leadingIcon = { ChartPlate(blue) }, trailing = { BagChevron() }, onClick = remember(t, scope, tunnel) { { openFragLengthSheet(t, scope, tunnel, settings, error, sheet) } })
}

/**
 * Passes a whole copy of t with only fragLength replaced, so every other setting goes to tun
 * unchanged.
 */
private fun fragLengthChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, value: String) { tun(scope, tunnel, settings, error, t.copy(fragLength = value)) }

/**
 * Each pair maps a stored value to its label. Picking "100-200 · default" writes only "100-200"
 * into fragLength, so labels can be translated without changing what is saved.
 */
private fun openFragLengthSheet(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, sheet: androidx.compose.runtime.MutableState<Sheet?>) { val title = tr("Длина куска, байт"); sheet.value = Sheet(title = title, options = listOf("10-20" to ("10-20 · " + tr("мелко, медленнее")), "50-100" to "50-100", "100-200" to ("100-200 · " + tr("по умолчанию")), "200-500" to "200-500", "500-1000" to ("500-1000 · " + tr("крупно, быстрее"))), selected = t.fragLength, onPick = { fragLengthChanged(t, scope, tunnel, settings, error, it) }) }

@Composable
private fun ClockPlate(blue: Color) {
    BagPlate(BagIcons.Clock, blue)
}

@Composable
private fun IntervalRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, sheet: androidx.compose.runtime.MutableState<Sheet?>) {
    val title = tr("Интервал, мс")
    BagRow(title = title, subtitle = t.fragInterval, leadingIcon = { ClockPlate(blue) }, trailing = { BagChevron() }, onClick = remember(t, scope, tunnel) { { openIntervalSheet(t, scope, tunnel, settings, error, sheet) } })
}

/**
 * Replaces only fragInterval. The rest of t goes to tun as it was.
 */
private fun intervalChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, value: String) { tun(scope, tunnel, settings, error, t.copy(fragInterval = value)) }

/**
 * Uses the same value-to-label scheme as the chunk length sheet. Picking "10-20 · default" stores
 * "10-20" in fragInterval.
 */
private fun openIntervalSheet(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, sheet: androidx.compose.runtime.MutableState<Sheet?>) { val title = tr("Интервал, мс"); sheet.value = Sheet(title = title, options = listOf("1-5" to ("1-5 · " + tr("быстро")), "5-10" to "5-10", "10-20" to ("10-20 · " + tr("по умолчанию")), "20-50" to "20-50", "50-100" to ("50-100 · " + tr("медленно, надёжнее"))), selected = t.fragInterval, onPick = { intervalChanged(t, scope, tunnel, settings, error, it) }) }

@Composable
private fun PulsePlate(blue: Color) {
    // «Шум» — случайные UDP-пакеты перед соединением.
    BagPlate(BagIcons.Pulse, blue)
}

private fun noiseChanged(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, value: Boolean) { tun(scope, tunnel, settings, error, t.copy(noise = value)) }

@Composable
private fun NoiseSwitch(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>) {
    // Keyed on t for the same reason as the row handler: the copy must start from the current
    // tunnel.
    BagSwitch(checked = t.noise, onCheckedChange = remember(scope, tunnel, t) { { value: Boolean -> noiseChanged(t, scope, tunnel, settings, error, value) } })
}

private fun noiseToggled(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>, value: Boolean) { tun(scope, tunnel, settings, error, t.copy(noise = value)) }

@Composable
private fun NoiseRow(t: Tunnel, scope: CoroutineScope, tunnel: pro.zenridor.bag.tunnel.ApiTunnelController, blue: Color, settings: androidx.compose.runtime.MutableState<Settings>, error: androidx.compose.runtime.MutableState<String>) {
    val title = tr("Шум")
    val subtitle = tr("Случайные UDP-пакеты перед соединением")
    // Tapping the row and flipping the switch both end in tun with t.copy(noise = value), so
    // either path gives the same result.
    BagRow(title = title, subtitle = subtitle, leadingIcon = { PulsePlate(blue) }, trailing = { NoiseSwitch(t, scope, tunnel, settings, error) }, onClick = toggleOf(t.noise, onChange = remember(scope, tunnel, t) { { value: Boolean -> noiseToggled(t, scope, tunnel, settings, error, value) } }))
}
