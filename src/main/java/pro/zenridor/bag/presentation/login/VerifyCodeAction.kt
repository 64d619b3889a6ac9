/*
 * Wraps code verification as a parameterless callback, capturing the email and code states along
 * with the tunnel, scope, busy and error holders.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class VerifyCodeAction(
    private val tunnel: ApiTunnelController,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The email and code states themselves go to verify, not values read at construction time.
     */
    override fun invoke() =
        verify(tunnel, email, code, scope, busy, error)
}
