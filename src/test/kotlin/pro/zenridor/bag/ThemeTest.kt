package pro.zenridor.bag

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.presentation.import_.`ComposableSingletons$ImportScreenKt`
import pro.zenridor.bag.presentation.settings.ComposableSingletonsSettingsScreenKt

class ThemeTest {
    @get:Rule val rule = createComposeRule()

    @Test fun themeRendersRowsWithFontsAndIcons() {
        rule.setContent {
            BagTheme {
                `ComposableSingletons$ImportScreenKt`.`lambda$-265297162`()
                ComposableSingletonsSettingsScreenKt.`lambda196886535`()
                ComposableSingletonsSettingsScreenKt.`lambda368835481`()
            }
        }
        rule.onNodeWithText("Пока нет — добавьте конфиг выше").assertIsDisplayed()
    }
}
