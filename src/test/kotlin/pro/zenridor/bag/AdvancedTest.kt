/*
 * Compose UI tests of the settings screen: the advanced section's connection and packet rows, the
 * policy reset card, and the theme, animation and lite rows. Each instance gets its own Stand, so
 * each test talks to a fresh stub service over loopback with a single device, plus its own prefs
 * file. Tests tap rows through the helpers below, then wait until the service's stored tunnel
 * settings (read through tun) hold the expected key. Only SettingsUi.expanded is shared between
 * tests, so it is reset after each one.
 */
package pro.zenridor.bag

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.platform.DesktopPermissions
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.prefs.UiTheme
import pro.zenridor.bag.presentation.settings.SettingsScreen
import pro.zenridor.bag.presentation.settings.SettingsUi
import pro.zenridor.bag.xray.XrayCore

class AdvancedTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes a new instance per test, so every test starts its own service, and device()
     * finds exactly one device.
     */
    private val stand = Stand()
    private val tunnel = stand.tunnel
    /**
     * A new temporary file per test, so a theme or animation choice does not carry over into the
     * next test.
     */
    private val prefs = UiPrefs(Files.createTempDirectory("bag-prefs").resolve("ui.properties").toFile())

    @After fun stop() {
        // SettingsUi.expanded is assigned on SettingsUi itself, so it outlives this instance;
        // without the reset the next test could open already expanded.
        SettingsUi.expanded = false
        stand.service.stop()
    }

    private fun showAdvanced() {
        stand.signIn()
        show(expanded = true)
    }

    private fun show(expanded: Boolean) {
        // Assigned before showSettings composes the screen, which then waits until the settings
        // have loaded.
        SettingsUi.expanded = expanded
        rule.showSettings(tunnel, prefs)
    }

    private fun row(title: String) = rule.row(title)

    private fun pick(row: String, option: String) {
        // row scrolls the list to the title first, so rows far down can be tapped.
        row(row).performClick()
        rule.onNodeWithText(option).performClick()
    }

    /**
     * Reads the value the service stored, not the UI. The !! throws if the key is missing. content
     * turns booleans and numbers into strings, e.g. "false" or "53".
     */
    private fun tun(key: String) = stand.device().tunnel()[key]!!.jsonPrimitive.content

    @Test fun openAndCloseTheAdvancedSection() {
        stand.signIn()
        show(expanded = false)
        row("ьёдпоюке ьнюпнюнял тпнь").performClick()
        rule.onNodeWithText("Открыть").performClick()
        // Scrolling to a missing title fails, so this call also asserts that the section is open.
        row("ПОДКЛЮЧЕНИЕ")
        row("Скрыть расширенные настройки").performClick()
        assertEquals(0, rule.onAllNodesWithTextCount("ПОДКЛЮЧЕНИЕ"))
    }

    @Test fun connectionRowsStoreTheirChoices() {
        showAdvanced()
        pick("Протокол подключения", "VLESS REALITY — похож на обычный HTTPS")
        // Each choice is awaited in the service before the next tap, because the update reaches
        // the service asynchronously.
        rule.waitUntil(20_000) { tun("method") == "reality" }
        row("VLESS REALITY")
        pick("Тип IP", "Только IPv4")
        rule.waitUntil(20_000) { tun("ipMode") == "ipv4" }
        // The switch is found through its ancestor, because the toggle node itself does not carry
        // the title text.
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("Квантово-устойчивый туннель"))).performClick()
        // pq and mux are true in the service's default tunnel, so one tap each gives "false".
        rule.waitUntil(20_000) { tun("pq") == "false" }
        row("Мультиплексирование").performClick()
        rule.waitUntil(20_000) { tun("mux") == "false" }
        // The window sends the whole tunnel object and the service replaces it wholesale. This
        // checks that the later writes kept the earlier method choice.
        assertEquals("reality", tun("method"))
    }

    @Test fun aSheetChoiceIsStoredAsItsKey() {
        showAdvanced()
        pick("Порт AmneziaWG", "53 · похож на DNS")
        rule.waitUntil(20_000) { tun("awgPort") == "53" }
        row("Порт AmneziaWG")
        // The row's merged text holds both its title and the stored value.
        rule.onNode(hasText("Порт AmneziaWG") and hasText("53")).assertExists()
        pick("Фрагментация пакетов", "Фрагментирование: TLS-рукопожатие кусками")
        rule.waitUntil(20_000) { tun("dpi") == "fragment" }
        // These rows appear only once fragmentation is on, so they are picked after the dpi
        // choice.
        pick("Какие пакеты делить на части", "Первые два пакета (1-2)")
        rule.waitUntil(20_000) { tun("fragPackets") == "1-2" }
        pick("Длина куска, байт", "500-1000 · крупно, быстрее")
        rule.waitUntil(20_000) { tun("fragLength") == "500-1000" }
        pick("Интервал, мс", "1-5 · быстро")
        rule.waitUntil(20_000) { tun("fragInterval") == "1-5" }
        row("Шум").performClick()
        rule.waitUntil(20_000) { tun("noise") == "true" }
    }

    @Test fun thePacketGroupShrinksToOneRowWithDpiOff() {
        showAdvanced()
        pick("Фрагментация пакетов", "Фрагментирование: TLS-рукопожатие кусками")
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Длина куска, байт") > 0 }
        pick("Фрагментация пакетов", "Выключена — обычное соединение")
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Длина куска, байт") == 0 }
        // Noise is hidden as well while DPI handling is off.
        assertEquals(0, rule.onAllNodesWithTextCount("Шум"))
    }

    @Test fun thePolicyResetRowShowsOnlyWhenTheUserChangedSomething() {
        showAdvanced()
        row("BAG подобрал настройки для вашей сети")
        // The service lists a field in userSet only when it differs from the recommended value,
        // and a fresh device has none.
        assertEquals(0, rule.onAllNodesWithTextCount("Вернуть к рекомендованным"))
        pick("Тип IP", "Только IPv4")
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Вернуть к рекомендованным") > 0 }
        row("Вернуть к рекомендованным").performClick()
        // Cancel leaves the settings unchanged, so the reset row must still be there.
        row("Отмена").performClick()
        row("Вернуть к рекомендованным")
    }

    @Test fun theRecommendedSettingsComeBackThroughTheCard() {
        stand.signIn()
        // ipMode is changed through the API before the screen is shown, so the screen's first load
        // already has a user-set field.
        runBlocking { tunnel.api.updateSettings(pro.zenridor.bag.data.api.SettingsUpdate(tunnel = pro.zenridor.bag.data.api.Tunnel(ipMode = "ipv6"))) }
        show(expanded = true)
        row("Вернуть к рекомендованным").performClick()
        assertEquals(0, rule.onAllNodesWithTextCount("Вернуть к рекомендованным"))
        rule.onNodeWithText("Вернуть").performClick()
        // The service's policy reset writes the recommended values back into the tunnel, so ipMode
        // returns to "auto".
        rule.waitUntil(20_000) { tun("ipMode") == "auto" }
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Вернуть к рекомендованным") == 0 && rule.onAllNodesWithTextCount("Отмена") == 0 }
    }

    private fun setup(device: DevicePermissions) = rule.setContent {
        // This SettingsScreen overload takes the core and the device's permissions directly, and
        // nothing here waits for the settings to load.
        BagTheme { SettingsScreen(prefs, XrayCore(tunnel), device, onBugReport = {}, onBack = {}) }
    }

    @Test fun firstRunSetsThemeAndAnimation() {
        setup(DesktopPermissions())
        rule.onNodeWithText("Midnight").performClick()
        assertEquals(UiTheme.Midnight, prefs.theme)
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("Анимация"))).performClick()
        assertFalse(prefs.matrix)
    }

    @Test fun theLiteDefaultFollowsAWeakDeviceUntilTheUserChooses() {
        // Delegation keeps every desktop permission and overrides only weakDevice.
        val weak = object : DevicePermissions by DesktopPermissions() { override val weakDevice = true }
        setup(weak)
        val lite = rule.onNode(isToggleable() and hasAnyAncestor(hasText("Упростить анимацию")))
        rule.onNodeWithText("Включено само: устройство слабое. Без свечения, «матрицы» и сцены заставки").assertExists()
        lite.performClick()
        // Lite starts on by itself on a weak device; the tap stores an explicit false in prefs.
        assertEquals(false, prefs.lite)
        rule.onNodeWithText("Без свечения, «матрицы» и сцены заставки — плавнее на слабых устройствах").assertExists()
    }

    @Test fun theLiteRowHidesWhileTheCoreIsActive() {
        stand.signIn()
        // refresh runs only after the device is connected, so the controller's status reports
        // connected and XrayCore counts the core as active from its first composition.
        runBlocking { tunnel.connect(ServerSelection.Auto); waitFor { stand.device().state == "connected" }; tunnel.refresh() }
        setup(DesktopPermissions())
        assertEquals(0, rule.onAllNodesWithTextCount("Упростить анимацию"))
    }
}
