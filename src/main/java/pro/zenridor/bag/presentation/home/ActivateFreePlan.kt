package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

/** FreePlanCard: активировать бесплатный план, затем обновить туннель и список серверов. */
suspend fun activateFreePlan(
    tunnel: ApiTunnelController,
    plan: MutableState<FreePlan>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // A failed activation only sets the error text; plan and tunnel stay unchanged.
    runCatching { tunnel.api.activateFree() }
        .onSuccess { got ->
            plan.value = got
            // A failed status refresh is dropped; polling brings the status later.
            runCatching { tunnel.refresh() }
            // A server reload failure is dropped, so the activated plan is kept.
            runCatching { tunnel.reloadServers() }
        }
        .onFailure { t -> error.value = humanError(t.message) }
    busy.value = false
}
