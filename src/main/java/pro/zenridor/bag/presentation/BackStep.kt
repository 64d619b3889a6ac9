package pro.zenridor.bag.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler

/** Шаг назад внутри экрана: системное «назад» (Esc на компьютере), пока [enabled]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackStep(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
