package pro.zenridor.bag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DesktopPermissions
import pro.zenridor.bag.presentation.login.LoginScreen
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.icon_default
import pro.zenridor.bag.tunnel.ApiTunnelController

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "BAG",
        icon = painterResource(Res.drawable.icon_default),
        state = rememberWindowState(size = DpSize(440.dp, 820.dp)),
    ) {
        BagTheme {
            CompositionLocalProvider(LocalBagLayout provides BagLayout.Desktop) {
                Box(Modifier.fillMaxSize().background(BagColors.background)) { App() }
            }
        }
    }
}

/** Окно целиком: клиент службы, туннель и экраны — вход, пока не вошли, затем основные. */
@Composable
fun App() {
    val tunnel = remember { ApiTunnelController(BagApi()) }
    val device = remember { DesktopPermissions() }
    DisposableEffect(tunnel) {
        tunnel.startPolling()
        onDispose { tunnel.stopPolling() }
    }
    val status by tunnel.status.collectAsState()
    val st = status
    when {
        st == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(tr("Подключаемся к службе BAG…"), style = BagTypography.hint)
        }
        !st.loggedIn -> LoginScreen(tunnel)
        else -> {
            val scope = rememberCoroutineScope()
            Column(Modifier.padding(24.dp)) {
                Text(st.email)
                BagButton(tr("Выйти"), { scope.launch { runCatching { tunnel.logout() } } })
            }
        }
    }
}
