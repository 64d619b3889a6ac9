/*
 * Holds static login-screen content as composable lambdas in one object: a mail icon for the email
 * field and a row of two legal links that open web pages.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

// Static content of the login screen: the mail field icon and the legal links row.
object ComposableSingletonsLoginScreenKt
{
	internal val mailIcon: @Composable () -> Unit = {
		val icons = BagIcons.Mail
		BagIcon(icons, 20.dp, BagColors.hint)
	}

	// Needs FlowRowScope, so it runs only as FlowRow content; the privacy URL is chosen on each
	// click, so L10n.lang "en" opens the English page and any other language opens the default
	// one.
	internal val legalLinks: @Composable FlowRowScope.() -> Unit = {
		val s = tr("Условия использования")
		val hint = BagColors.hint
		BagTextButton(s, onClick = { openUrl("https://provider.example/terms") }, color = hint)
		val s2 = tr("Политика конфиденциальности")
		val hint1 = BagColors.hint
		BagTextButton(s2, onClick = {
			openUrl(
				if (L10n.lang == "en") {
					"https://provider.example/privacy/en"
				} else {
					"https://provider.example/privacy"
				}
			)
		}, color = hint1)
	}
}
