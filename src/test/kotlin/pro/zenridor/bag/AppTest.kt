/*
 * Drives the whole App composable from its first launch. The init block points the window at the
 * service's local port and a fresh preferences folder through system properties, and forces the
 * Russian locale so that every awaited text is Russian; the After method undoes each of these and
 * stops the service. One test walks from the first screen through anonymous sign-up to home, then
 * settings and back. The other writes an empty ui.properties first, which is enough for the window
 * to open straight on sign-in, then stops the service mid-session and waits for the messages that
 * follow.
 */
package pro.zenridor.bag

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.l10n.L10n

/** The window as `main()` starts it, on the stand-in service and an empty preferences folder. */
class AppTest {
    @get:Rule val rule = createComposeRule()
    private val stand = Stand()
    private val prefsDir = Files.createTempDirectory("bag-prefs").toFile()
    private val locale = Locale.getDefault()

    /**
     * Set at construction, so the properties and locale are in place before any test's setContent
     * builds App.
     */
    init {
        System.setProperty("bag.service", "http://127.0.0.1:${stand.service.port}")
        System.setProperty("bag.prefs", prefsDir.path)
        Locale.setDefault(Locale("ru"))
    }

    @After fun stop() {
        System.clearProperty("bag.service")
        System.clearProperty("bag.prefs")
        Locale.setDefault(locale)
        // L10n.lang holds the language apart from the default locale, so it is reset on its own.
        L10n.lang = "ru"
        stand.service.stop()
    }

    /**
     * Waits up to 20 seconds for at least one node with exactly this text; on timeout waitUntil
     * throws and the test fails.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithTextCount(text) > 0 }

    /** The arrow back, or at home the settings button: the first clickable nodes of a screen. */
    private fun button(i: Int) = rule.onAllNodes(hasClickAction())[i].performClick()

    @Test fun setupSignInHomeSettingsAndBack() {
        rule.setContent { BagTheme { App() } }
        waitForText("Анимация")
        // Leaving the first screen is what writes ui.properties into the empty folder, as the
        // check below expects.
        button(0)
        assertTrue(prefsDir.resolve("ui.properties").isFile)
        waitForText("Анонимно, без почты — ключ доступа")
        rule.onNodeWithText("Анонимно, без почты — ключ доступа").performClick()
        rule.onNodeWithText("Создать ключ").performClick()
        waitForText("Продолжить")
        rule.onNodeWithText("Продолжить").performClick()
        waitForText("Личный кабинет")
        // At home, index 1 opens settings; on the settings screen, index 0 is the arrow back to
        // home.
        button(1)
        waitForText("Защита при обрыве")
        button(0)
        waitForText("Личный кабинет")
    }

    @Test fun theWindowSaysWhenTheServiceIsGone() {
        prefsDir.resolve("ui.properties").writeText("")
        rule.setContent { BagTheme { App() } }
        waitForText("Анонимно, без почты — ключ доступа")
        // With the service gone mid-session, the window first says it is reconnecting and then
        // shows the connection error.
        stand.service.stop()
        waitForText("Подключаемся к службе BAG…")
        waitForText("Не удаётся установить связь. Проверьте подключение к интернету.")
    }
}
