/*
 * Holds one process-wide observable flag; composables that read expanded recompose when it
 * changes.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object SettingsUi {
    var expanded: Boolean by mutableStateOf(false)
}
