/*
 * Tests linking another device by QR code. tv is a second controller on the same service, and
 * QrLoginPane on it asks the service for a device code. DesktopPermissions gets a camera lambda
 * that returns the text a scan should yield, so each test picks what is scanned: a real code, a
 * foreign link, no result or an unknown code. link signs in, shows LinkTvScreen and taps scan; the
 * tests then check which prompts appear.
 */
package pro.zenridor.bag

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.platform.DesktopPermissions
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.invite.LinkTvScreen
import pro.zenridor.bag.presentation.login.QrLoginPane
import pro.zenridor.bag.presentation.login.loginQrText
import pro.zenridor.bag.tunnel.ApiTunnelController

class LinkDeviceTest {
    @get:Rule val rule = createComposeRule()
    private val stand = Stand()
    /** The other device: the same service at its second address. */
    private val tv = ApiTunnelController(BagApi("http://localhost:${stand.service.port}"))

    @After fun stop() = stand.service.stop()

    private fun link(device: DevicePermissions) {
        stand.signIn()
        rule.setContent { BagTheme { LinkTvScreen(device, stand.tunnel) } }
        rule.onNodeWithText("Сканировать QR-код").performClick()
    }

    /**
     * The camera turns the single pending device code into login QR text through loginQrText, so
     * the scan finds tv's code.
     */
    @Test fun linkAnotherDeviceThatSignsInByQr() {
        stand.signIn()
        rule.setContent {
            BagTheme {
                Column {
                    QrLoginPane(tv, TextStyle.Default)
                    LinkTvScreen(DesktopPermissions(camera = { loginQrText(stand.service.deviceCodes.keys.single()) }), stand.tunnel)
                }
            }
        }
        // Waits for the code before scanning, since single() throws unless exactly one code
        // exists.
        rule.waitUntil(20_000) { stand.service.deviceCodes.size == 1 }
        rule.onNodeWithText("Сканировать QR-код").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Впустить в аккаунт") > 0 }
        rule.onNodeWithText("Впустить в аккаунт").performClick()
        rule.waitUntil(20_000) { tv.status.value?.loggedIn == true }
        val accounts = stand.service.devices.values.map { it.account }
        assertEquals(2, accounts.size)
        // Two devices are now known to the service, and both must be bound to one account.
        assertEquals(accounts[0], accounts[1])
    }

    @Test fun aScanThatIsNotABagCodeLoadsNothing() {
        // A scan that is not a BAG login code gets an error, and no let-in button.
        link(DesktopPermissions(camera = { "https://example.com" }))
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Это не код входа BAG") > 0 }
        assertEquals(0, rule.onAllNodesWithTextCount("Впустить в аккаунт"))
    }

    @Test fun aScanThatDidNotHappenChangesNothing() {
        var scans = 0
        // Answers at once, without leaving the screen's coroutine.
        link(object : DevicePermissions by DesktopPermissions() { override suspend fun scanQr(): String? = null.also { scans++ } })
        rule.waitUntil(20_000) { scans == 1 }
        // Lets any reaction to the empty scan settle before checking that nothing appeared.
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithTextCount("Это не код входа BAG"))
        assertEquals(0, rule.onAllNodesWithTextCount("Впустить в аккаунт"))
    }

    @Test fun anUnknownCodeIsRefused() {
        // A well-formed code that the service does not know is refused, and no let-in button
        // appears.
        link(DesktopPermissions(camera = { loginQrText("ABCDEFGH") }))
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Код входа не найден или устарел — обновите его на том устройстве") > 0 }
        assertEquals(0, rule.onAllNodesWithTextCount("Впустить в аккаунт"))
    }
}
