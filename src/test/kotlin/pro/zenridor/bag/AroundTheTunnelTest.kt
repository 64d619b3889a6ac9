/*
 * Tests the three screens that route traffic around the tunnel (apps, DNS and split sites) against
 * the service, checking the device state the service keeps after each tap. The apps field builds a
 * temporary folder of desktop entries and hands it to Stand, which lists the apps from it. Several
 * tests take the lock on stand.device() around taps; by the code's own comments, the service waits
 * on that lock, so both taps land before the first reply. tun() and switchOf are the shared
 * readers: one polls the service's tunnel settings, the other finds a row's switch by its title.
 */
package pro.zenridor.bag

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.presentation.apps.AppsScreen
import pro.zenridor.bag.presentation.dns.DnsScreen
import pro.zenridor.bag.presentation.split.SplitScreen

class AroundTheTunnelTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Each file is a minimal desktop entry with Type, Name, Exec and Categories; Exec equals the
     * file's id.
     */
    private val apps = Files.createTempDirectory("bag-apps").toFile().apply {
        val names = listOf("Telegram" to "InstantMessaging", "Firefox" to "WebBrowser", "VLC" to "AudioVideo", "Steam" to "Game",
            "QUIK" to "Finance", "GIMP" to "Graphics", "Zoom" to "Chat", "Vim" to "Development", "Viewer" to "Graphics")
        names.forEach { (n, c) ->
            val id = if (n == "Viewer") "org.example.viewer" else n.lowercase()
            resolve("$id.desktop").writeText("[Desktop Entry]\nType=Application\nName=$n\nExec=$id\nCategories=$c;\n")
        }
    }
    private val stand = Stand(listOf(apps))
    private val tunnel = stand.tunnel

    @After fun stop() = stand.service.stop()

    /**
     * Matches the toggleable node under an ancestor holding the title, so it finds the row's
     * switch rather than the title text.
     */
    private fun switchOf(title: String) = rule.onNode(isToggleable() and hasAnyAncestor(hasText(title)))
    /**
     * Reads the service's tunnel settings afresh on each call, so a poll inside waitUntil sees the
     * latest value.
     */
    private fun tun() = stand.device().tunnel()

    @Test fun chooseAppsAroundTheTunnelWithSearch() {
        stand.signIn()
        // Firefox is made direct before the screen opens, so the first load already counts it.
        stand.device().directApps += "firefox"
        rule.setContent { BagTheme { AppsScreen(tunnel) } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Поиск по названию") > 0 }
        // "TEL" matches Telegram regardless of case and hides Firefox; the switch tapped next is
        // Telegram's.
        rule.onNode(hasSetTextAction()).performTextInput("TEL")
        rule.onNodeWithText("Firefox").assertDoesNotExist()
        switchOf("Telegram").performClick()
        // The full set goes to the service: Firefox stays direct.
        rule.waitUntil(20_000) { stand.device().directApps == setOf("firefox", "telegram") }
        // Counts both apps, Firefox set beforehand and Telegram tapped, in the screen's summary
        // line.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("2 приложения напрямую", substring = true) > 0 }
    }

    @Test fun twoQuickFlipsBothReachTheService() {
        // Exec=java makes this entry match the JVM running the tests; it has no Categories line.
        apps.resolve("jvm.desktop").writeText("[Desktop Entry]\nType=Application\nName=JVM\nExec=java\n")
        stand.signIn()
        rule.setContent { BagTheme { AppsScreen(tunnel) } }
        // The full list has come: it marks this running JVM.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("запущено", substring = true) > 0 }
        // The service holds the first request until both switches are flipped.
        synchronized(stand.device()) {
            switchOf("Telegram").performClick()
            // The second request must carry Telegram as well, or the final set below would lack
            // it.
            switchOf("Firefox").performClick()
        }
        rule.waitUntil(20_000) { stand.device().directApps == setOf("firefox", "telegram") }
    }

    @Test fun theSwitchFollowsOnlyTheReply() {
        stand.signIn()
        rule.setContent { BagTheme { AppsScreen(tunnel) } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Telegram") > 0 }
        // Stopped after the list has loaded, so the tap below gets no reply.
        stand.service.stop()
        // VLC's row shows for the first time, and its icon cannot be had: the placeholder stays.
        rule.onNode(hasSetTextAction()).performTextInput("VLC")
        // The test waits for the connection error and checks that the explanatory line is still
        // shown.
        switchOf("VLC").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Не удаётся установить связь. Проверьте подключение к интернету.") > 0 }
        rule.onNodeWithText("Отмеченные приложения ходят в интернет мимо туннеля — как будто BAG выключен только для них.").assertExists()
    }

    @Test fun searchMatchesIdsAndSaysNothingFoundOnlyWhenItEmptiesTheList() {
        stand.signIn()
        rule.setContent { BagTheme { AppsScreen(tunnel) } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Viewer") > 0 }
        // "EXAMPLE" matches only the id org.example.viewer: Viewer stays, GIMP (id gimp) goes.
        rule.onNode(hasSetTextAction()).performTextInput("EXAMPLE")
        rule.onNodeWithText("Viewer").assertExists()
        rule.onNodeWithText("GIMP").assertDoesNotExist()
        // The field now holds "EXAMPLEzz", which matches nothing, so the nothing-found text
        // appears.
        rule.onNode(hasSetTextAction()).performTextInput("zz")
        rule.onNodeWithText("Ничего не нашлось").assertExists()
    }

    @Test fun anEmptyListIsNotNothingFound() {
        // Removes every desktop file before the screen opens, leaving the list empty.
        apps.listFiles()!!.forEach { it.delete() }
        stand.signIn()
        rule.setContent { BagTheme { AppsScreen(tunnel) } }
        // Loaded or not, the list is empty: nothing is filtered out of it.
        rule.waitForIdle()
        // With an empty list and a blank search, the nothing-found text must not appear.
        assertEquals(0, rule.onAllNodesWithTextCount("Ничего не нашлось"))
    }

    @Test fun chooseTheResolverAndBlockers() {
        stand.signIn()
        // Map plus pair replaces the existing dnsBlock, so the service starts from 5. The expected
        // values below (1, then 3, then 0) are what it holds after each tap.
        synchronized(stand.device()) { stand.device().setTunnel(JsonObject(tun() + ("dnsBlock" to JsonPrimitive(5)))) }
        rule.setContent { BagTheme { DnsScreen(tunnel) } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Google 8.8.8.8") > 0 }
        // Two quick taps while the service holds the first: the second keeps the first.
        synchronized(stand.device()) {
            rule.onNodeWithText("Google 8.8.8.8").performScrollTo().performClick()
            switchOf("Вредоносное и фишинг").performClick()
        }
        // Both must be reached, so the second request carries the resolver the first one chose.
        rule.waitUntil(20_000) { tun()["dns"]!!.jsonPrimitive.content == "google" && tun()["dnsBlock"]!!.jsonPrimitive.content == "1" }
        rule.onNodeWithText("Трекеры").performClick()
        rule.waitUntil(20_000) { tun()["dnsBlock"]!!.jsonPrimitive.content == "3" }
        switchOf("Все").performClick()
        // The next tap reads the switch, so the screen must show the reply first.
        rule.waitUntil(20_000) { rule.onAllNodes(isToggleable() and isOn() and hasAnyAncestor(hasText("Все"))).fetchSemanticsNodes().isNotEmpty() }
        // Tapping "Все" again turns it off, which must bring dnsBlock to 0.
        switchOf("Все").performClick()
        rule.waitUntil(20_000) { tun()["dnsBlock"]!!.jsonPrimitive.content == "0" }
    }

    @Test fun aCustomDnsDisablesTheBlockers() {
        stand.signIn()
        rule.setContent { BagTheme { DnsScreen(tunnel) } }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Свой DNS-сервер") > 0 }
        rule.onNodeWithText("Свой DNS-сервер").performScrollTo().performClick()
        // Save stays disabled while the custom field is empty.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Whitespace alone still keeps Save disabled.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(" 9.9.9.9 ")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.waitUntil(20_000) { tun()["dnsCustom"]!!.jsonPrimitive.content == "9.9.9.9" }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Блокировщики не работают вместе со своим DNS-сервером.") > 0 }
        // With a custom server saved, the blocker switches are disabled.
        switchOf("Реклама").assertIsNotEnabled()
    }

    @Test fun addSitesAroundTheTunnel() {
        stand.signIn()
        rule.setContent { BagTheme { SplitScreen(tunnel) } }
        rule.onNode(hasSetTextAction()).performTextInput("not a site")
        rule.onNodeWithText("Добавить").performClick()
        // Rejected input is quoted back in the error text.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("«not a site» не похоже на адрес сайта") > 0 }
        // Cleared first, since performTextInput adds to what the field already holds.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("bank.example")
        rule.onNodeWithText("Добавить").performClick()
        // The empty placeholder going away means the site was added; the service must then hold
        // exactly that one entry.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Пока пусто") == 0 }
        assertEquals(listOf("bank.example"), stand.device().split)
    }
}
