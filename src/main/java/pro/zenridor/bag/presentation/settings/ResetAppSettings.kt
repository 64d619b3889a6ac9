/*
 * Asks the tunnel API to reset and, only if that succeeds, clears local UI prefs and signals
 * completion; both outcomes close the confirmation.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun resetAppSettings(
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    own: MutableState<Boolean>,
    prefs: UiPrefs,
    onDone: () -> Unit,
    confirm: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = true
    // own.value is read once here and passed to reset, so a later change to own does not affect
    // this call.
    runCatching { tunnel.api.reset(own.value) }
        .onSuccess {
            // Remember the icon before the prefs are wiped.
            val iconWas = prefs.appIcon
            prefs.resetAll()
            // The icon is applied again only when the platform supports it and the stored icon was
            // not "default".
            if (appIconSupported && iconWas != "default") applyAppIcon(appIconById("default"))
            confirm.value = false
            done.value = true
            onDone()
        }
        .onFailure { error.value = humanError(it.message); confirm.value = false }
    busy.value = false
}
