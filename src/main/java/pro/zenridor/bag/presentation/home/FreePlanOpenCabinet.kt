/*
 * Opens the cabinet through the tunnel's API; any thrown error propagates to the caller.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

/** FreePlanCard: открыть кабинет. */
suspend fun freePlanOpenCabinet(tunnel: ApiTunnelController) {
    tunnel.api.openCabinet()
}
