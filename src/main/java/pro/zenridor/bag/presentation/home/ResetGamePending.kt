package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState

/** HomeScreen: сброс флага ожидающего переключения игр. */
suspend fun resetGamePending(gamePending: MutableState<Boolean?>) {
    // Null marks no pending switch, the same value applyGamesWant sets on failure.
    gamePending.value = null
}
