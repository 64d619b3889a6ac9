/*
 * Turns the first send of the login code into a no-argument function object, so the UI can trigger
 * send without handling the tunnel, scope or state holders.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class SendCodeAction(
    private val tunnel: ApiTunnelController,
    private val email: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val retryAfter: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The call is identical to ResendCodeAction's; the two classes differ only in their names and
     * where they are used.
     */
    override fun invoke() =
        send(tunnel, email, codeSent, retryAfter, scope, busy, error)
}
