/*
 * Wraps content in a dark Material 3 theme built from BagColors and the bundled Inter font.
 * BagTheme installs the color scheme, then sets BagColors.text as both the content color and the
 * default text color, so untinted text and icons come out light. LocalBagLayout defaults to the
 * phone layout, and BagTheme does not provide it.
 */
package pro.zenridor.bag.design

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.inter_bold
import pro.zenridor.bag.res.inter_medium
import pro.zenridor.bag.res.inter_regular
import pro.zenridor.bag.res.inter_semibold

/** Текущая раскладка приложения; по умолчанию телефонная. */
val LocalBagLayout: ProvidableCompositionLocal<BagLayout> = staticCompositionLocalOf { BagLayout.Phone }

/**
 * Тёмная тема Bag.
 */
@Composable
fun BagTheme(content: @Composable () -> Unit) {
    // Font resources are loaded during composition, so the family is built here each time BagTheme
    // recomposes, rather than stored at file level like scheme.
    val inter = interFamily()
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
            ProvideTextStyle(TextStyle(color = BagColors.text, fontFamily = inter)) {
                content()
            }
        }
    }
}

@Composable
fun interFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_medium, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

/**
 * Roles not listed here keep the darkColorScheme defaults. The outline is the hint color at 35%
 * alpha.
 */
private val scheme = darkColorScheme(
    primary = BagColors.brand,
    onPrimary = BagColors.onBrand,
    background = BagColors.background,
    onBackground = BagColors.text,
    surface = BagColors.surface,
    onSurface = BagColors.text,
    surfaceVariant = BagColors.surfaceRaised,
    onSurfaceVariant = BagColors.hint,
    error = BagColors.danger,
    outline = BagColors.hint.copy(alpha = 0.35f),
)
