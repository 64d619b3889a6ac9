/*
 * Drives the settings screen against a service that Stand starts in this process, and checks that
 * taps on rows and switches reach the device the service keeps: its stored settings, account,
 * telemetry and reset flags. Each test signs in through Stand.signIn and opens the screen with
 * show, which waits for a given text. It then acts through row, which scrolls the list to a title
 * first, or switchOf, which finds the toggle under that title. Results are read straight from the
 * service's device record or waited for in the compose tree. Failure cases stop the service before
 * acting and expect the connection-error text while the old values stay. The default locale is
 * switched to Russian while the class is built, so every looked-up text is Russian.
 */
package pro.zenridor.bag

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.platform.windowIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.settings.resetAndReload

class SettingsTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Building Stand starts the service on a free loopback port (port 0) with a controller aimed
     * at it. JUnit 4 builds this class once per test method, so each test gets its own service and
     * device, and stop() shuts them down.
     */
    private val stand = Stand()
    private val tunnel = stand.tunnel
    /**
     * The temporary directory is new for each test instance, so language, scale and icon picks
     * don't carry into the next test. chooseTheInterfaceLanguage reopens this same file to prove
     * the choice was written out.
     */
    private val prefsFile = Files.createTempDirectory("bag-prefs").resolve("ui.properties").toFile()
    private val prefs = UiPrefs(prefsFile)
    /** A reset of the look follows the system's language: Russian here. */
    private val locale = java.util.Locale.getDefault().also { java.util.Locale.setDefault(java.util.Locale("ru")) }

    /**
     * Restores the locale saved at construction and puts L10n.lang back to Russian, since
     * chooseTheInterfaceLanguage switches it during the test.
     */
    @After fun stop() {
        java.util.Locale.setDefault(locale)
        L10n.lang = "ru"
        stand.service.stop()
    }

    /**
     * The kill-switch row shows only once settings have loaded, so it is the default signal. Pass
     * another text when the screen is expected to stop elsewhere, such as the load-failure
     * message.
     */
    private fun show(loaded: String = "Защита при обрыве") = rule.showSettings(tunnel, prefs, loaded)

    private fun row(title: String) = rule.row(title)

    /**
     * Scrolling to the row first brings the switch on screen. onNode then wants exactly one
     * toggleable node under a node whose text contains the title, so the title must belong to a
     * single switch row.
     */
    private fun switchOf(title: String): SemanticsNodeInteraction {
        row(title)
        return rule.onNode(isToggleable() and hasAnyAncestor(hasText(title, substring = true)))
    }

    /**
     * Returns one field as JSON text: a boolean gives "true" or "false", and a missing key gives
     * "null". This is why the tests compare strings.
     */
    private fun stored(key: String) = stand.device().settings[key].toString()

    @Test fun openSettingsAndRetryAfterAFailedLoad() {
        stand.signIn()
        // Settings the window cannot read.
        synchronized(stand.device()) { stand.device().settings = JsonObject(mapOf("tunnel" to JsonPrimitive(1))) }
        // A tunnel value that is a number instead of an object makes the load fail, so the screen
        // is awaited on the failure text rather than on a settings row.
        show(loaded = "Не удалось загрузить настройки")
        // The service runs each request while holding the device's monitor, so restoring the
        // defaults under the same lock can't interleave with a request in flight.
        synchronized(stand.device()) { stand.device().settings = stubs.BagService.DEFAULT_SETTINGS }
        // The tap on the failure text is expected to load again; the wait passes only when the
        // kill-switch row appears after that.
        rule.onNodeWithText("Не удалось загрузить настройки").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Защита при обрыве") > 0 }
    }

    @Test fun subscriptionCardShowsTheFreePlanAndRenewOpensTheCabinet() {
        stand.signIn()
        show()
        // The plan title and the "of 10 GB" total come from the free plan that signIn activates by
        // default.
        row("Бесплатный")
        rule.onNodeWithText("из 10 ГБ", substring = true).assertExists()
        rule.onNodeWithText("Подписка до", substring = true).assertExists()
        rule.onNodeWithText("Продлить").performClick()
        // cabinetLinks counts cabinet requests on the account, so exactly 1 means the renew tap
        // made one request.
        rule.waitUntil(20_000) { stand.device().account!!.cabinetLinks == 1 }
    }

    @Test fun withoutAPlanTheCardSaysSoAfterWaiting() {
        stand.signIn(plan = false)
        show()
        rule.onNodeWithText("Загружаем данные аккаунта…").assertExists()
        // Moves the compose clock 8.5 s ahead instead of sleeping; the no-plan text is expected
        // only after the screen has waited that long.
        rule.mainClock.advanceTimeBy(8_500)
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Подписки нет. Бесплатный тариф — на главном экране, платный — на сайте.") > 0 }
    }

    @Test fun aSwitchAndItsRowSendTheSameSingleFieldUpdate() {
        stand.signIn()
        show()
        // Changed by the service behind the screen's back: a full-settings save would undo it.
        synchronized(stand.device()) { stand.device().settings = JsonObject(stand.device().settings + ("lanAllowed" to JsonPrimitive(true))) }
        switchOf("Подключаться при запуске").performClick()
        // The row's tap reads the switch, so the screen must show the reply first.
        rule.waitUntil(20_000) { rule.onAllNodes(isToggleable() and isOn() and hasAnyAncestor(hasText("Подключаться при запуске", substring = true))).fetchSemanticsNodes().isNotEmpty() }
        row("Подключаться при запуске").performClick()
        rule.waitUntil(20_000) { stored("autoConnect") == "false" }
        // The service merges the sent fields into what it has. This holds only if each tap sent
        // just autoConnect, since a full copy of the screen's settings would set lanAllowed back
        // to false.
        assertEquals("true", stored("lanAllowed"))
    }

    @Test fun protectionOnDropAndLanAccessAreStored() {
        stand.signIn()
        show()
        // The defaults start with killSwitch true and lanAllowed false, so one tap each gives the
        // awaited values; the second change goes through the row rather than its switch.
        switchOf("Защита при обрыве").performClick()
        rule.waitUntil(20_000) { stored("killSwitch") == "false" }
        row("Доступ к локальной сети").performClick()
        rule.waitUntil(20_000) { stored("lanAllowed") == "true" }
    }

    @Test fun theKillSwitchIsDisabledWhileConnected() {
        stand.signIn()
        // The service steps through preparing, connecting, verifying and connected 400 ms apart,
        // about 1.2 s in all. waitFor polls in real time, and refresh makes the controller's
        // status say connected before the screen reads it.
        runBlocking { tunnel.connect(ServerSelection.Auto); waitFor { stand.device().state == "connected" }; tunnel.refresh() }
        show()
        switchOf("Защита при обрыве").assertIsNotEnabled()
    }

    @Test fun aFailedSaveKeepsTheOldValueAndShowsTheText() {
        stand.signIn()
        show()
        // Stopping the service makes the next save fail at the connection, which the screen
        // reports with its connection-error text.
        stand.service.stop()
        switchOf("Подключаться при запуске").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Не удаётся установить связь. Проверьте подключение к интернету.") > 0 }
        switchOf("Подключаться при запуске").assertIsOff()
    }

    @Test fun telemetryEndsAsTheUserChose() {
        stand.signIn()
        show()
        switchOf("Статистика качества связи").performClick()
        rule.waitUntil(20_000) { stand.device().telemetry }
        // The service's status reply carries the telemetry flag. Waiting for the controller to see
        // true means the row's tap starts from the on state and turns it off.
        rule.waitUntil(20_000) { tunnel.status.value?.telemetry == true }
        row("Статистика качества связи").performClick()
        rule.waitUntil(20_000) { !stand.device().telemetry }
    }

    @Test fun chooseTheInterfaceLanguage() {
        stand.signIn()
        // 1536 × 1024 bytes is 1.5 MiB, so usage reads "1.5 MB of 10 GB" in English and "1,5 МБ из
        // 10 ГБ" in Russian. This checks that the number format follows the language too.
        stand.device().account!!.used = 1536L * 1024
        show()
        row("Язык").performClick()
        rule.onNodeWithText("English").performClick()
        assertEquals("en", prefs.language)
        rule.onNodeWithText("Scale").assertExists()
        runBlocking { tunnel.refresh() }
        row("1.5 MB of 10 GB")
        // A fresh UiPrefs on the same file reads English, so the choice reached the file and not
        // only the object in memory.
        assertEquals("en", UiPrefs(prefsFile).language)
        row("Language").performClick()
        rule.onNodeWithText("Русский").performClick()
        row("1,5 МБ из 10 ГБ")
        row("Защита при обрыве")
    }

    @Test fun scaleOverlayAndIconPickers() {
        stand.signIn()
        show()
        row("Масштаб").performClick()
        rule.onNodeWithText("125 %").performClick()
        assertEquals(1.25f, prefs.scale)
        switchOf("Пинг поверх игры").performClick()
        assertTrue(prefs.gameOverlay)
        row("Иконка приложения").performClick()
        rule.onNodeWithText("Неон").performClick()
        assertEquals("neon", prefs.appIcon)
        // windowIcon is state kept outside prefs, so this checks the pick was applied to the
        // running window as well as stored.
        assertEquals("neon", windowIcon.id)
        row("Подробности серверов").performClick()
        assertTrue(prefs.advanced)
    }

    @Test fun aboutShowsVersionAndCopiesTheDeviceId() {
        stand.signIn()
        show()
        row("Версия")
        // The version shown comes from the status reply of the service Stand started.
        rule.onNodeWithText("2.4.0").assertExists()
        // The device id is the random hwid the service gave this device, so the test looks it up
        // rather than hard-coding it.
        row(stand.device().hwid).performClick()
        rule.onNodeWithText("Скопировано").assertExists()
    }

    @Test fun resetSettingsAndOwnConnectionsAndTheLook() {
        stand.signIn()
        // The icon is chosen and applied before the screen opens, so the default icon asserted
        // after the reset can only come from resetting the look.
        prefs.chooseAppIcon("neon")
        applyAppIcon(appIconById("neon"))
        show()
        switchOf("Подключаться при запуске").performClick()
        rule.waitUntil(20_000) { stored("autoConnect") == "true" }
        row("Сбросить настройки").performClick()
        switchOf("Удалить и мои подключения").performClick()
        rule.onNodeWithText("Сбросить").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Сброшено") > 0 }
        assertEquals("false", stored("autoConnect"))
        // The service sets this flag from the reset request's deleteOwnProfiles field, so true
        // means the switch's state went out with the confirmation.
        assertTrue(stand.device().ownProfilesDeleted)
        assertEquals("default", windowIcon.id)
        // The next confirmation starts with the switch off again.
        rule.mainClock.advanceTimeBy(3000)
        row("Сбросить настройки").performClick()
        switchOf("Удалить и мои подключения").assertIsOff()
    }

    @Test fun aFailedResetClosesTheConfirmationAndShowsWhy() {
        stand.signIn()
        show()
        stand.service.stop()
        row("Сбросить настройки").performClick()
        rule.onNodeWithText("Сбросить").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Не удаётся установить связь. Проверьте подключение к интернету.") > 0 }
        // No Cancel button left means the confirmation closed even though the reset failed.
        assertEquals(0, rule.onAllNodesWithTextCount("Отмена"))
    }

    @Test fun aDeviceOutlivesItsWindow() {
        stand.signIn()
        runBlocking { tunnel.api.updateSettings(pro.zenridor.bag.data.api.SettingsUpdate(autoConnect = true)) }
        // A second client on the same address reaches the same device, because the service keys
        // devices by the Host header and gives each client its own token. The setting saved
        // through the first client is then read back through the second.
        val again = pro.zenridor.bag.data.api.BagApi("http://127.0.0.1:${stand.service.port}")
        assertTrue(runBlocking { again.status() }.loggedIn)
        assertEquals(true, runBlocking { again.settings() }.autoConnect)
    }

    @Test fun logoutAndDeleteAccount() {
        stand.signIn()
        show()
        // A key account has no email.
        row("Почта не привязана")
        row("Выйти из аккаунта").performClick()
        rule.onNodeWithText("Выйти").performClick()
        rule.waitUntil(20_000) { stand.device().account == null }
        rule.onNodeWithText("Отмена").performClick()
        // Signing in again creates a new anonymous account on the same device; the deletion is
        // checked against that account's id.
        stand.signIn()
        val id = stand.device().account!!.id
        row("Удалить аккаунт").performClick()
        rule.onNodeWithText("Удалить навсегда").performClick()
        rule.waitUntil(20_000) { stand.service.accounts[id] == null }
    }

    @Test fun deleteFailureShowsTheWebsiteLinkAndLogoutFailureDoesNot() {
        stand.signIn()
        show()
        stand.service.stop()
        row("Выйти из аккаунта").performClick()
        rule.onNodeWithText("Выйти").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Не удаётся установить связь. Проверьте подключение к интернету.") > 0 }
        // After the failed logout the website link must not appear; it is expected only when a
        // deletion fails, as the end of this test checks.
        assertEquals(0, rule.onAllNodesWithTextCount("Удалить на сайте"))
        rule.onNodeWithText("Отмена").performClick()
        row("Удалить аккаунт").performClick()
        rule.onNodeWithText("Удалить навсегда").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("Удалить на сайте") > 0 }
    }

    @Test fun resetAndReloadStopsAtTheFirstFailure() {
        stand.signIn()
        val policy = mutableStateOf<PolicyInfo?>(PolicyInfo(note = "old"))
        val settings = mutableStateOf<Settings?>(Settings(autoConnect = true))
        val split = mutableStateOf<Split?>(Split(listOf("bank.example")))
        val error = mutableStateOf<String?>(null)
        stand.service.stop()
        // With the service down the first request fails. All three states still hold their old
        // values, so nothing after the failure replaced them, and error gets the connection text.
        runBlocking { resetAndReload(tunnel, policy, settings, split, error) }
        assertEquals("old", policy.value?.note)
        assertEquals(true, settings.value?.autoConnect)
        assertEquals(listOf("bank.example"), split.value?.domains)
        assertEquals("Не удаётся установить связь. Проверьте подключение к интернету.", error.value)
    }
}
