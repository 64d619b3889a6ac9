/*
 * Switches telemetry on or off through the tunnel API, then refreshes the tunnel; a failure in
 * either step stores a readable message in error.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun setTelemetryAndRefresh(
    tunnel: ApiTunnelController,
    enabled: Boolean,
    error: MutableState<String?>,
) {
    runCatching {
        tunnel.api.setTelemetry(enabled)
        tunnel.refresh()
    }.onFailure {
        error.value = humanError(it.message)
    }
}
