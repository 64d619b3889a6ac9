/*
 * Holds ready-made composable slot contents for the settings screen rows. Most are trailing
 * Chevron lambdas or BagPlate icon lambdas that pair a BagIcons glyph with a BagColors tone, and
 * one arrow follows SettingsUi.expanded. Each property is a val in an internal object, so its
 * lambda is built once, when the object is first touched, and every caller gets that same
 * instance. Nothing here holds state of its own: only the arrow reads outside state, and it reads
 * it each time the lambda runs.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.Chevron

/** Shared composable slot contents (chevrons and icon plates) for the settings screen rows. */
internal object ComposableSingletonsSettingsScreenKt {

    /**
     * Most properties have this same no-argument Chevron call under a different name, so their
     * bodies are identical and any one draws the same thing as another.
     */
    internal val `lambda1682390797`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda230831318`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1097353143`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1868358483`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda818266352`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    /**
     * Crown is paired with warn here and with brand in lambda1749018253, so the two plates differ
     * only in tint.
     */
    internal val `lambda196886535`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Crown, BagColors.warn)
    }

    internal val `lambda2054759096`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda841298998`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda809817940`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1378590634`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda431971523`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1489482101`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda730407531`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1066625870`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1586180553`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1513079528`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda141596297`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1229886934`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda322113900`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1049369331`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda685288667`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1076584274`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda486512781`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda2049609836`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda459955943`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda516800472`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1493556887`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda780624294`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda1265936327`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    internal val `lambda25534296`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    /**
     * The Settings glyph takes hint, the same tone that the expand arrow below uses.
     */
    internal val `lambda446825752`: @Composable () -> Unit = @Composable {
        BagPlate(
            BagIcons.Settings,
            BagColors.hint,
        )
    }

    internal val `lambda368835481`: @Composable () -> Unit = @Composable {
        // The choice is made each time this lambda runs, not when the object is created: with
        // expanded true it draws ChevronUp, and with false it draws ChevronDown.
        val icon = if (SettingsUi.expanded) BagIcons.ChevronUp else BagIcons.ChevronDown
        // 20.dp is the only size fixed in this object; the Chevron and BagPlate calls here pass
        // none.
        BagIcon(
            icon,
            20.dp,
            BagColors.hint,
        )
    }

    internal val `lambda895614863`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Refresh, BagColors.warn)
    }

    /**
     * Key appears twice, with danger here and with hint in lambda510917842.
     */
    internal val `lambda1695966087`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Key, BagColors.danger)
    }

    /**
     * The Mail plates follow the same pairing, with brand here and warn in the next property.
     */
    internal val `lambda634834060`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Mail, BagColors.brand)
    }

    internal val `lambda1830995573`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Mail, BagColors.warn)
    }

    internal val `lambda960173974`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    /**
     * Logout and Trash both use danger, matching the danger-toned Key plate.
     */
    internal val `lambda1280938302`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Logout, BagColors.danger)
    }

    internal val `lambda1625854047`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Trash, BagColors.danger)
    }

    internal val `lambda1749018253`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Crown, BagColors.brand)
    }

    /**
     * Refresh with brand; its warn counterpart is lambda895614863.
     */
    internal val `lambda353298936`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Refresh, BagColors.brand)
    }

    internal val `lambda330931369`: @Composable () -> Unit = @Composable {
        Chevron()
    }

    /**
     * Last slot in the object; like every property here, it is read-only and shared by all
     * callers.
     */
    internal val `lambda510917842`: @Composable () -> Unit = @Composable {
        BagPlate(BagIcons.Key, BagColors.hint)
    }
}
