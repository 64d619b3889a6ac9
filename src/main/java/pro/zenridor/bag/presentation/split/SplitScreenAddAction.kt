/*
 * Bundles everything addSite needs into a () -> Unit callback: the values are fixed at
 * construction, and each invoke passes the same six objects through in declared order.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.tunnel.ApiTunnelController

// Runs the split screen's add action with the captured screen state.
internal class SplitScreenAddAction(
    private val s: Split,
    private val input: MutableState<String>,
    private val scope: CoroutineScope,
    private val tunnel: ApiTunnelController,
    private val split: MutableState<Split>,
    private val error: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // The states are passed as holders, not read values, so addSite sees their contents as of
        // this invocation.
        addSite(s, input, scope, tunnel, split, error)
    }
}
