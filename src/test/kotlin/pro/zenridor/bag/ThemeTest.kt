/*
 * Checks that BagTheme gives its content the theme's text colour and the family from interFamily.
 * The test captures LocalTextStyle and LocalContentColor from inside the theme during composition
 * and compares them after it settles.
 */
package pro.zenridor.bag

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.design.interFamily

class ThemeTest {
    @get:Rule val rule = createComposeRule()

    @Test fun textInTheThemeGetsItsColourAndFonts() {
        var style = TextStyle.Default
        var content = Color.Unspecified
        var inter: FontFamily? = null
        rule.setContent {
            inter = interFamily()
            BagTheme {
                style = LocalTextStyle.current
                content = LocalContentColor.current
            }
        }
        // Lets the first composition finish so the captured style, colour and family are set
        // before they are compared.
        rule.waitForIdle()
        assertEquals(BagColors.text, style.color)
        assertEquals(BagColors.text, content)
        assertEquals(inter, style.fontFamily)
    }
}
