/*
 * Tests the sign-in screen against the service: e-mail code, wrong code, address check, access key
 * and anonymous sign-up. service.lastCodes exposes the code issued for each address, so a test
 * types it as a user would. account() reads the account bound to stand's device, which is null
 * before sign-in, and waitSignedIn waits for the status to report it.
 */
package pro.zenridor.bag

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.presentation.login.LoginScreen

class LoginTest {
    @get:Rule val rule = createComposeRule()
    private val stand = Stand()
    private val service = stand.service
    private val tunnel = stand.tunnel

    @After fun stop() = service.stop()

    private fun show() = rule.setContent { BagTheme { LoginScreen(tunnel) } }
    private fun field() = rule.onNode(hasSetTextAction())
    private fun account() = stand.device().account
    private fun waitSignedIn() = rule.waitUntil(20_000) { tunnel.status.value?.loggedIn == true }

    @Test fun signInByEmailCode() {
        show()
        field().performTextInput("me@test.org")
        rule.onNodeWithText("Получить код").performClick()
        rule.waitUntil(20_000) { service.lastCodes["me@test.org"] != null }
        rule.onNodeWithText("Код отправлен на me@test.org").assertExists()
        // No button is pressed: typing the full code alone makes the screen sign in.
        field().performTextInput(service.lastCodes.getValue("me@test.org"))
        waitSignedIn()
        assertEquals("me@test.org", account()?.email)
    }

    @Test fun aWrongCodeShowsTheServiceText() {
        show()
        field().performTextInput("me@test.org")
        rule.onNodeWithText("Получить код").performClick()
        rule.waitUntil(20_000) { service.lastCodes["me@test.org"] != null }
        // Picks a six-digit code that is sure to differ from the issued one.
        val wrong = if (service.lastCodes.getValue("me@test.org") == "111111") "222222" else "111111"
        field().performTextInput(wrong)
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Неверный код") > 0 }
    }

    @Test fun invalidEmailKeepsTheCodeButtonDisabled() {
        show()
        // An address with nothing after a dot past the @ fails the screen's check.
        field().performTextInput("me@test")
        rule.onNodeWithText("Получить код").assertIsNotEnabled()
    }

    @Test fun signInByKey() {
        // The key is created through the api before the screen shows, so signing in reuses an
        // existing account.
        val key = runBlocking { tunnel.api.signupAnonymous() }
        show()
        rule.onNodeWithText("У меня есть ключ доступа").performClick()
        field().performTextInput(key)
        rule.onNodeWithText("Войти по ключу").performClick()
        waitSignedIn()
        assertEquals(key, account()?.key)
    }

    @Test fun anonymousSignUpShowsTheKeyThenSignsIn() {
        show()
        rule.onNodeWithText("Анонимно, без почты — ключ доступа").performClick()
        rule.onNodeWithText("Создать ключ").performClick()
        rule.waitUntil(20_000) { service.accounts.size == 1 }
        val created = service.accounts.values.single()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount(created.key) > 0 }
        // The key is on screen but the device is not yet bound; that happens only after
        // Продолжить.
        assertNull(account())
        rule.onNodeWithText("Продолжить").performClick()
        waitSignedIn()
        // The device ends up on the very account created by the anonymous sign-up.
        assertEquals(created, account())
    }
}
