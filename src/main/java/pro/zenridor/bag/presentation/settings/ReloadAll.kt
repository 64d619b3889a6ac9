/*
 * Fetches settings, split and policy in turn through the tunnel API into their Compose states.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun reloadAll(
    tunnel: ApiTunnelController,
    settings: MutableState<Settings?>,
    split: MutableState<Split?>,
    policy: MutableState<PolicyInfo?>,
) {
    // A failure skips the remaining calls, so earlier states keep fresh values and later ones keep
    // their old values.
    runCatching {
        settings.value = tunnel.api.settings()
        split.value = tunnel.api.split()
        policy.value = tunnel.api.policy()
    }
    // Errors are ignored here.
}
