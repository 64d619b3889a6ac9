/*
 * Starts the desktop window and decides, on every recomposition, which screen fills it. main opens
 * one window and feeds its minimised state into UiVisibility.shown, which App reads to pause or
 * resume the home view model. App builds the tunnel controller, preferences, device permissions,
 * home model and Xray core once. It then picks a screen in fixed order: first-run setup, a waiting
 * message while the service status is null, sign-in while logged out, and only then the screen
 * held in its local screen state. The saved scale multiplies the density for everything drawn
 * below it.
 */
package pro.zenridor.bag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DesktopPermissions
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.platform.windowIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.UiVisibility
import pro.zenridor.bag.presentation.apps.AppsScreen
import pro.zenridor.bag.presentation.dns.DnsScreen
import pro.zenridor.bag.presentation.home.HomeScreen
import pro.zenridor.bag.presentation.invite.LinkTvScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.login.LoginScreen
import pro.zenridor.bag.presentation.notices.NoticesScreen
import pro.zenridor.bag.presentation.settings.SettingsScreen
import pro.zenridor.bag.presentation.split.SplitScreen
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.xray.XrayCore

fun main() = application {
    // The window opens at 440 by 820 dp. The state object also keys the effect below, so the
    // minimised watcher starts once for this window.
    val windowState = rememberWindowState(size = DpSize(440.dp, 820.dp))
    // The screens pause while the window is minimised.
    LaunchedEffect(windowState) { snapshotFlow { windowState.isMinimized }.collect { UiVisibility.shown.value = !it } }
    // Closing this single window calls exitApplication, so the process ends together with the
    // window.
    Window(
        onCloseRequest = ::exitApplication,
        title = "BAG",
        icon = painterResource(windowIcon.drawable),
        state = windowState,
    ) {
        BagTheme {
            // Everything inside reads LocalBagLayout as Desktop, so components that read it get
            // the desktop layout.
            CompositionLocalProvider(LocalBagLayout provides BagLayout.Desktop) {
                // The box fills the whole window, so any area no screen covers still shows the
                // theme background.
                Box(Modifier.fillMaxSize().background(BagColors.background)) { App() }
            }
        }
    }
}

/** Экраны окна после входа. */
private enum class Screen { Home, Notices, Settings, Apps, Dns, Split, LinkTv }

/** Окно целиком: клиент службы, туннель и экраны — вход, пока не вошли, затем основные. */
@Composable
fun App() {
    // remember without keys builds each of these objects once while App stays composed.
    // Recompositions therefore reuse the same controller and its BagApi, whose session token stays
    // in place between them.
    val tunnel = remember { ApiTunnelController(BagApi()) }
    // The saved language applies from the first frame.
    val prefs = remember { UiPrefs().also { L10n.choose(it.language) } }
    val device = remember { DesktopPermissions() }
    // The home model and the Xray core take the same tunnel controller as the screens below, so
    // everything works against one controller.
    val home = remember { HomeViewModel(tunnel) }
    // Applies the saved app icon once. The key is prefs, which keeps its identity here, so the
    // effect does not rerun if prefs.appIcon changes later.
    LaunchedEffect(prefs) { applyAppIcon(appIconById(prefs.appIcon)) }
    // Each value of the shared shown flag maps to onResume for true and onPause for false. The
    // collector runs as long as App stays composed.
    LaunchedEffect(home) { UiVisibility.shown.collect { if (it) home.onResume() else home.onPause() } }
    val status by tunnel.status.collectAsState()
    // Both values update on every change in the controller's flows. Below, a null status means the
    // service has not answered yet, and failure explains why.
    val failure by tunnel.failure.collectAsState()
    var screen by remember { mutableStateOf(Screen.Home) }
    // The first start (no saved preferences yet) opens the setup screen.
    var setup by remember { mutableStateOf(prefs.firstRun) }
    val xray = remember { XrayCore(tunnel) }
    // A local copy is needed because a property delegated with by cannot be smart-cast. After the
    // null check below, st.loggedIn compiles without !!.
    val st = status
    // Signing out ends on the sign-in screen; the next sign-in starts at home.
    LaunchedEffect(st?.loggedIn) { if (st?.loggedIn == false) screen = Screen.Home }
    // The chosen scale enlarges the whole window's content.
    val density = LocalDensity.current
    // Only density is multiplied; font scale is kept, yet text still grows because sp converts
    // through density too. For example, a density of 2 and a scale of 1.25 give 2.5 pixels per dp.
    CompositionLocalProvider(LocalDensity provides Density(density.density * prefs.scale, density.fontScale)) {
        // The branch order matters. Setup wins even before the service answers, and screen is
        // consulted only once status is known and loggedIn is true.
        when {
            setup -> Column {
                // The chevron and the settings back action both call done. Leaving setup either
                // way therefore saves preferences first and then clears setup, which hands control
                // to the next branches.
                val done = { prefs.save(); setup = false }
                BagIconButton(BagIcons.ChevronLeft, done)
                SettingsScreen(prefs, xray, device, onBugReport = {}, onBack = done)
            }
            // Shown while status is still null. The failure line appears under the waiting text
            // only when the controller reports a failure.
            st == null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(tr("Подключаемся к службе BAG…"), style = BagTypography.hint)
                failure?.let { Text(humanError(it), Modifier.padding(16.dp), BagColors.danger, style = BagTypography.body, textAlign = TextAlign.Center) }
            }
            !st.loggedIn -> LoginScreen(tunnel)
            screen == Screen.Home ->
                HomeScreen(home, tunnel, prefs.advanced, onSettings = { screen = Screen.Settings }, onNotices = { screen = Screen.Notices })
            // The notices screen always returns to Home.
            screen == Screen.Notices -> NoticesScreen(tunnel.api) { screen = Screen.Home }
            else -> Column {
                // Settings go back home; the screens opened from settings go back to them.
                val back = { screen = if (screen == Screen.Settings) Screen.Home else Screen.Settings }
                // The same back lambda goes to BackStep and to the chevron, so both routes lead to
                // the same screen.
                BackStep(true, back)
                BagIconButton(BagIcons.ChevronLeft, back)
                // Only Settings and the screens it opens reach this when, since Home and Notices
                // are caught above; Settings itself falls to else. Example: on Dns, back sets
                // Settings; on Settings, back sets Home.
                when (screen) {
                    Screen.Apps -> AppsScreen(tunnel)
                    Screen.Dns -> DnsScreen(tunnel)
                    Screen.Split -> SplitScreen(tunnel)
                    Screen.LinkTv -> LinkTvScreen(device, tunnel)
                    // Screens this window does not have get nothing to open.
                    else -> SettingsScreen(
                        tunnel, prefs, device, onLogs = {}, onApps = { screen = Screen.Apps },
                        onSplit = { screen = Screen.Split }, onDisclosure = {}, onLanProxy = {}, onImport = {},
                        onGames = {}, onBugReport = {}, onInvite = {}, onLinkTv = { screen = Screen.LinkTv }, onDevices = {},
                        onDns = { screen = Screen.Dns }, onMultihop = {}, onOverrides = {},
                    )
                }
            }
        }
    }
}
