package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun setTelemetryAndRefresh(
    tunnel: ApiTunnelController,
    on: Boolean,
    error: MutableState<String?>,
) {
    // refresh runs only when setTelemetry returns without throwing; any failure from either call
    // is shown through error.
    try {
        tunnel.api.setTelemetry(!on)
        tunnel.refresh()
    } catch (e: Throwable) {
        error.value = humanError(e.message)
    }
}
