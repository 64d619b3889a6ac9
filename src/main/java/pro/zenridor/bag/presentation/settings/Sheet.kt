/*
 * Bundles a sheet's title, string option pairs, current value and pick callback.
 */
package pro.zenridor.bag.presentation.settings

internal class Sheet(
    val title: String,
    val options: List<Pair<String, String>>,
    val current: String,
    val onPick: (String) -> Unit,
)
