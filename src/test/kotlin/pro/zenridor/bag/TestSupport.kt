package pro.zenridor.bag

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.tunnel.ApiTunnelController
import stubs.BagService

fun ComposeContentTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().size

/** The stand-in service in this process and a controller of the window talking to it. */
class Stand(appDirs: List<java.io.File> = emptyList()) {
    val service = BagService(appDirs = appDirs).start()
    val tunnel = ApiTunnelController(BagApi("http://127.0.0.1:${service.port}"))

    fun device() = service.devices.values.single()

    /** Signs in with a new anonymous account, with the free plan when [plan]. */
    fun signIn(plan: Boolean = true) = runBlocking {
        tunnel.api.loginWithKey(tunnel.api.signupAnonymous())
        if (plan) tunnel.api.activateFree()
        tunnel.refresh()
        tunnel.reloadServers()
    }
}

/** Waits up to [ms] for [cond] without a compose clock. */
fun waitFor(ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        Thread.sleep(20)
    }
}

/** Shows the settings screen and waits until [loaded] shows: its settings have loaded. */
fun ComposeContentTestRule.showSettings(tunnel: ApiTunnelController, prefs: pro.zenridor.bag.prefs.UiPrefs, loaded: String = "Защита при обрыве") {
    setContent { pro.zenridor.bag.design.BagTheme { TestSettingsScreen(tunnel, prefs) } }
    waitUntil(20_000) { onAllNodesWithTextCount(loaded) > 0 }
}

/** The row titled [title] of a scrolling list, scrolled into view. */
fun ComposeContentTestRule.row(title: String): androidx.compose.ui.test.SemanticsNodeInteraction {
    onNode(androidx.compose.ui.test.hasScrollAction()).performScrollToNode(androidx.compose.ui.test.hasText(title))
    return onNodeWithText(title)
}

/** The settings screen as the window shows it, with nothing behind the rows for other screens. */
@androidx.compose.runtime.Composable
fun TestSettingsScreen(tunnel: ApiTunnelController, prefs: pro.zenridor.bag.prefs.UiPrefs) =
    pro.zenridor.bag.presentation.settings.SettingsScreen(
        tunnel, prefs, pro.zenridor.bag.platform.DesktopPermissions(), onLogs = {}, onApps = {}, onSplit = {},
        onDisclosure = {}, onLanProxy = {}, onImport = {}, onGames = {}, onBugReport = {}, onInvite = {},
        onLinkTv = {}, onDevices = {}, onDns = {}, onMultihop = {}, onOverrides = {},
    )
