package pro.zenridor.bag.xray

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Состояние ядра туннеля. */
class XrayState(val coreActive: Boolean)

/** Ядро туннеля: на компьютере оно работает внутри службы и активно, пока служба подключена. */
class XrayCore(private val tunnel: ApiTunnelController) {
    val state: XrayState
        @Composable get() = XrayState(tunnel.status.collectAsState().value?.connected == true)
}
