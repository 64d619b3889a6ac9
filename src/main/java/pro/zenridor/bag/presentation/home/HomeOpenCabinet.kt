/*
 * Opens the cabinet through the tunnel's API, making the same call as freePlanOpenCabinet.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

/** HomeScreen: открыть кабинет. */
suspend fun homeOpenCabinet(tunnel: ApiTunnelController) {
    tunnel.api.openCabinet()
}
