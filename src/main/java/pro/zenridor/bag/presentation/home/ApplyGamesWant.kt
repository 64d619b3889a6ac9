package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.GamesUpdate
import pro.zenridor.bag.tunnel.ApiTunnelController

/** HomeScreen: переключить игры через API, затем обновить туннель. */
suspend fun applyGamesWant(
    tunnel: ApiTunnelController,
    want: Boolean,
    gamePending: MutableState<Boolean?>,
) {
    try {
        tunnel.api.updateGames(GamesUpdate(want))
        // Refresh failures are ignored, so gamePending is left unchanged once the update
        // succeeded.
        runCatching { tunnel.refresh() }
    } catch (e: Throwable) {
        // При ошибке сбросить ожидающее состояние.
        gamePending.value = null
    }
}
