/*
 * Drives the home screen, the free plan card and the notices screen against the service through
 * stand.tunnel, checking the device state the service keeps after each tap. showHome builds a view
 * model and the screen with advanced set on; there the first toggleable node is the tunnel switch
 * and the second is games mode. After the service reports connected, tests call tunnel.refresh()
 * themselves so that the window reads the new state. A few tests hold the device lock to order a
 * request against a later one.
 */
package pro.zenridor.bag

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.presentation.home.FreePlanCard
import pro.zenridor.bag.presentation.home.HomeScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.notices.NoticesScreen

class HomeTest {
    @get:Rule val rule = createComposeRule()
    private val stand = Stand()
    private val tunnel = stand.tunnel

    @After fun stop() = stand.service.stop()

    private fun showHome(): HomeViewModel {
        val vm = HomeViewModel(tunnel)
        // Settings and notices callbacks do nothing, so the test stays on home.
        rule.setContent { BagTheme { HomeScreen(vm, tunnel, advanced = true, onSettings = {}, onNotices = {}) } }
        return vm
    }

    private fun tunnelSwitch() = rule.onAllNodes(isToggleable())[0]

    @Test fun connectAndDisconnectFromHome() {
        stand.signIn()
        showHome()
        tunnelSwitch().performClick()
        rule.waitUntil(20_000) { stand.device().state == "connected" }
        // Pulls the new state into the window before waiting for its text.
        runBlocking { tunnel.refresh() }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Подключено") > 0 }
        tunnelSwitch().performClick()
        rule.waitUntil(20_000) { stand.device().state == "disconnected" }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Отключено") > 0 }
    }

    @Test fun choosingAServerWhileConnectedSwitchesToIt() {
        stand.signIn()
        showHome()
        tunnelSwitch().performClick()
        rule.waitUntil(20_000) { stand.device().state == "connected" }
        runBlocking { tunnel.refresh() }
        rule.waitUntil(20_000) { tunnel.state.value == TunnelState.Connected }
        // Tapping a server while connected must switch the service to it and show that server's
        // protocol line.
        rule.onNodeWithText("Германия").performClick()
        rule.waitUntil(20_000) { stand.device().server?.name == "Германия" }
        rule.onNodeWithText("DE · VLESS · Reality").assertExists()
    }

    @Test fun aRefusedConnectionShowsTheServiceText() {
        // Without a plan, the service refuses the connection; its text is shown as is and the
        // switch stays off.
        stand.signIn(plan = false)
        showHome()
        tunnelSwitch().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Нет подписки: активируйте бесплатный тариф или продлите на сайте") > 0 }
        tunnelSwitch().assertIsOff()
    }

    @Test fun connectWithoutTheQuantumPathAfterARefusal() {
        stand.signIn()
        showHome()
        // Finland is picked first; the service then refuses the quantum path, and the window
        // offers to connect without it.
        rule.onNodeWithText("Финляндия").performClick()
        tunnelSwitch().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Подключиться без квантовой защиты") > 0 }
        rule.onNodeWithText("Подключиться без квантовой защиты").performClick()
        rule.waitUntil(20_000) { stand.device().state == "connected" }
        assertEquals("Финляндия", stand.device().server?.name)
        assertFalse(stand.device().postQuantum)
    }

    @Test fun switchTheGamesMode() {
        stand.signIn()
        showHome()
        // Index 1 is the games mode switch.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(20_000) { stand.device().gameMode }
    }

    @Test fun openTheCabinet() {
        stand.signIn()
        showHome()
        rule.onNodeWithText("Личный кабинет").performClick()
        // One tap must ask the service for exactly one cabinet link.
        rule.waitUntil(20_000) { stand.device().account!!.cabinetLinks == 1 }
    }

    @Test fun activateTheFreePlanOnce() {
        stand.signIn(plan = false)
        rule.setContent { BagTheme { FreePlanCard(tunnel) } }
        rule.onNodeWithText("Активировать бесплатно").performClick()
        // After activation the card shows the granted amount, the account gets an end date, and a
        // later status carries the subscription.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Активирован: 10 ГБ") > 0 }
        assertTrue(stand.device().account!!.planUntil != null)
        rule.waitUntil(20_000) { tunnel.status.value?.subscription != null }
    }

    @Test fun anActivationStandsWhenTheStatusAfterItFails() {
        stand.signIn(plan = false)
        rule.setContent { BagTheme { FreePlanCard(tunnel) } }
        synchronized(stand.device()) {
            rule.onNodeWithText("Активировать бесплатно").performClick()
            // The activation's token has been checked and it waits for the device; the status
            // request after it finds no token.
            waitFor { Thread.getAllStackTraces().keys.any { it.name == "bag-service" && it.state == Thread.State.BLOCKED } }
            // Cleared while the lock is still held, so only the status request after the
            // activation is refused.
            stand.service.tokens.clear()
        }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Активирован: 10 ГБ") > 0 }
    }

    @Test fun aFailedActivationShowsTheErrorAndKeepsThePlan() {
        // With a plan already on the account, activation fails; the error is shown and the button
        // stays.
        stand.signIn(plan = true)
        rule.setContent { BagTheme { FreePlanCard(tunnel) } }
        rule.onNodeWithText("Активировать бесплатно").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Бесплатный тариф уже был активирован на этом аккаунте") > 0 }
        rule.onNodeWithText("Активировать бесплатно").assertExists()
    }

    @Test fun readAndOpenNotices() {
        stand.signIn()
        // The notices screen works from the api alone, with a no-op close callback.
        rule.setContent { BagTheme { NoticesScreen(tunnel.api) {} } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Добро пожаловать в BAG") > 0 }
        rule.onNodeWithText("Добро пожаловать в BAG").performClick()
        // The service's record of the notice is compared through toString of its read field.
        rule.waitUntil(20_000) { stand.device().account!!.notices.first()["read"].toString() == "true" }
        // The opened notice stays in view under «Все»; «Новые» holds only the unread one.
        rule.onNodeWithText("Добро пожаловать в BAG").assertExists()
        rule.onNodeWithText("Новые").performClick()
        // Under «Новые» the notice just opened disappears.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Добро пожаловать в BAG") == 0 }
    }
}
