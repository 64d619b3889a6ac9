/*
 * Deletes the account through the tunnel API and refreshes the tunnel, turning any failure into a
 * readable error message.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun deleteAccountAndRefresh(
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    error: MutableState<String>,
) {
    // If deleteAccount throws, refresh is skipped.
    busy.value = true; runCatching { tunnel.api.deleteAccount(); tunnel.refresh() }
        .onFailure { error.value = humanError(it.message) }
    busy.value = false
}
