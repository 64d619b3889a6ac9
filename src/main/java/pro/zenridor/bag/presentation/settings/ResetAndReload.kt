/*
 * Resets the policy through the tunnel API and stores the returned policy, then fetches settings
 * and split again into their Compose states.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun resetAndReload(
    tunnel: ApiTunnelController,
    policy: MutableState<PolicyInfo?>,
    settings: MutableState<Settings?>,
    split: MutableState<Split?>,
    error: MutableState<String?>,
) {
    // A failure stops the remaining calls, and any values already stored stay in place.
    try {
        policy.value = tunnel.api.resetPolicy()
        settings.value = tunnel.api.settings()
        split.value = tunnel.api.split()
    } catch (e: Throwable) {
        // Only a failure writes the error state, with the exception message passed through
        // humanError.
        error.value = humanError(e.message)
    }
}
