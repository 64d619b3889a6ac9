package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

// ── Section: About ──────────────────────────────────────────────────────────

@Composable
private fun State<Status?>.versionRow(grey: Color) {
    val v = value?.version
    // A null status, a missing version or an empty string all show a dash.
    val version = if (v.isNullOrEmpty()) "—" else v
    BagRow(
        title = tr("Версия"),
        value = version,
        icon = { BagPlate(BagIcons.Info, grey) },
    )
}

@Composable
private fun State<Status?>.subscriptionIdRow() {
    // With no status or no subscription, the copy row gets an empty string.
    val id = value?.subscription?.id.orEmpty()
    CopyRow(title = tr("ID аккаунта"), value = id)
}

@Composable
private fun State<Status?>.hwidRow() {
    // With no status, the copy row gets an empty string.
    val hwid = value?.hwid.orEmpty()
    CopyRow(title = tr("ID устройства"), value = hwid)
}

@Composable
private fun privacyRow(grey: Color) {
    BagRow(
        title = tr("Политика конфиденциальности"),
        value = null,
        icon = { BagPlate(BagIcons.Lock, grey) },
        trailing = { BasicText("›") },
        onClick = remember {
            {
                // The language is checked at click time, not when the row is composed.
                val url = if (L10n.lang == "en") {
                    "https://app-vendor.example/privacy/en"
                } else {
                    "https://app-vendor.example/privacy"
                }
                openUrl(url)
            }
        },
    )
}

@Composable
private fun termsRow(grey: Color) {
    BagRow(
        title = tr("Условия использования"),
        value = null,
        icon = { BagPlate(BagIcons.Info, grey) },
        trailing = { BasicText("›") },
        onClick = remember { { openUrl("https://app-vendor.example/terms") } },
    )
}

private fun LazyListScope.aboutSection(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    scope: CoroutineScope,
    settingsState: MutableState<AppSettings?>,
    splitState: MutableState<Set<String>?>,
    policyState: MutableState<DnsPolicy?>,
    status: State<Status?>,
    grey: Color,
) {
    // Reset block first, then the About group.
    item {
        ResetBlock(
            tunnel = tunnel,
            prefs = prefs,
            onDone = remember(scope, tunnel) {
                {
                    // The reset runs in a coroutine on the given scope, so the callback returns at
                    // once and does not wait for it to finish.
                    scope.launch {
                        resetSettings(tunnel, settingsState, splitState, policyState)
                    }
                    // Makes the lambda return Unit instead of the Job returned by launch.
                    Unit
                }
            },
        )
        Spacer(Modifier.height(16.dp))

        BagGroup(
            title = tr("О ПРИЛОЖЕНИИ"),
            rows = listOf<@Composable () -> Unit>(
                { aboutStatusBlock(status, grey) },
                { status.versionRow(grey) },
                { status.subscriptionIdRow() },
                { status.hwidRow() },
                { privacyRow(grey) },
                { termsRow(grey) },
            ),
        )
        Spacer(Modifier.height(16.dp))
    }
    // Logout sits in its own list item, after the reset block and the About group.
    item {
        LogoutBlock(tunnel)
    }
}
