/*
 * Wraps sending a new login code as a parameterless callback, bundling the tunnel, coroutine scope
 * and Compose state holders that the shared send function takes.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class ResendCodeAction(
    private val tunnel: ApiTunnelController,
    private val email: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val retryAfter: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Makes exactly the same send call as SendCodeAction, and passes the state holders themselves
     * rather than their current values.
     */
    override fun invoke() =
        send(tunnel, email, codeSent, retryAfter, scope, busy, error)
}
