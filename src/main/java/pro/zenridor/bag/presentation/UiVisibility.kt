package pro.zenridor.bag.presentation

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Whether the app UI is currently shown. Starts as `true`.
 */
object UiVisibility {
    /**
     * Writing the same value again emits nothing; slow collectors see only the latest value.
     */
    val shown: MutableStateFlow<Boolean> = MutableStateFlow(true)
}
