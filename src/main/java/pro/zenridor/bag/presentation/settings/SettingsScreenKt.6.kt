package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
internal fun DoctorRow(
    isAndroid: Boolean,
    onDoctor: () -> Unit,
    red: Long
) {
    BagRow(
        title = tr("Проверить и починить"),
        subtitle = if (isAndroid) tr("Сеть, частный DNS, батарея, сервер") else tr("Служба, маршруты, DNS, конфликты"),
        icon = { DoctorSteth(red) },
        trailing = { BagChevron() },
        onClick = onDoctor,
    )
}

@Composable
internal fun TelemetryRow(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    status: State<Status?>,
    grey: Long,
    error: MutableState<String?>,
) {
    // Until a status arrives, telemetry reads as off. `on` is also a key of the row's click
    // handler, so that handler is rebuilt for each new value and never flips a stale one.
    val on = status.value?.telemetry ?: false
    // Tapping the row flips the current telemetry setting.
    val onClick = remember(scope, tunnel, on) {
        { scope.launch { pushTelemetry(tunnel, !on, error) }; Unit }
    }
    // The switch handler gets the new value from BagSwitch, so it need not be rebuilt when `on`
    // changes. Both handlers end in Unit so they return nothing instead of the launched Job.
    BagRow(
        title = tr("Статистика качества связи"),
        subtitle = tr("Какие серверы подключаются и с каким пингом — без адресов сайтов. Помогает BAG подбирать серверы"),
        icon = { BagPlate(BagIcons.Chart, grey) },
        trailing = {
            val onCheckedChange = remember(scope, tunnel) {
                { v: Boolean -> scope.launch { pushTelemetry(tunnel, v, error) }; Unit }
            }
            BagSwitch(on, onCheckedChange = onCheckedChange)
        },
        onClick = onClick,
    )
}

@Composable
internal fun DisclosureRow(
    onDisclosure: () -> Unit,
    grey: Long,
) {
    BagRow(
        title = tr("Как работает туннель"),
        subtitle = null,
        icon = { BagPlate(BagIcons.Shield, grey) },
        trailing = { BagChevron() },
        onClick = onDisclosure,
    )
}
