package pro.zenridor.bag.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

// Sends a partial settings update and stores the returned settings, or a readable error on failure.
private fun settingsScreenUpdate(scope: CoroutineScope, tunnel: ApiTunnelController, settingsDelegate: MutableState<Settings?>, errorDelegate: MutableState<String?>, u: SettingsUpdate): Job =
    scope.launch { runCatching { settingsScreenLambda10(settingsDelegate, tunnel.api.updateSettings(u)) }.onFailure { settingsScreenLambda19(errorDelegate, humanError(it.message)) } }

// Updates only the tunnel part of the settings.
private fun settingsScreenTun(scope: CoroutineScope, tunnel: ApiTunnelController, settingsDelegate: MutableState<Settings?>, errorDelegate: MutableState<String?>, f: Tunnel): Job =
    settingsScreenUpdate(scope, tunnel, settingsDelegate, errorDelegate, SettingsUpdate(tun = f))

/**
 * Row that copies its value to the clipboard on tap and briefly shows a copied note in place of
 * the value.
 */
@Composable
private fun CopyRow(
    title: String,
    value: String,
) {
    // Read here during composition, because a CompositionLocal can't be read inside the click
    // lambda.
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) } // briefly shows copy feedback in place of the value
    val copiedValue = copyRowLambda1(copied)
    // Keyed on the flag's value, so the effect restarts only when the flag flips. When it starts
    // with the flag true, it waits 1800 ms and then clears it. A repeated tap that leaves the flag
    // true keeps the timer already running.
    LaunchedEffect(copiedValue) { if (copyRowLambda1(copied)) { delay(1800); copyRowLambda2(copied, false) } }
    // Emptiness is checked first, so an empty value shows a dash even right after a copy.
    val subtitle = when {
        value.isEmpty() -> "—"
        copiedValue -> tr("Скопировано")
        else -> value
    }
    // With an empty value no click handler is passed, so there is nothing to copy.
    BagRow(
        title = title,
        subtitle = subtitle,
        leading = { Icon(Icons.Outlined.ContentCopy, null) },
        trailing = { copyRowLambda4(value) },
        onClick = if (value.isEmpty()) null else {
            { clipboard.setText(AnnotatedString(value)); copyRowLambda2(copied, true) }
        },
    )
}

/**
 * Each pair below reads or writes one state holder. Writing a MutableState value recomposes
 * whatever read it.
 */
private fun settingsScreenLambda9(settingsDelegate: MutableState<Settings?>): Settings? = settingsDelegate.value

private fun settingsScreenLambda10(settingsDelegate: MutableState<Settings?>, settings: Settings?) { settingsDelegate.value = settings }

private fun settingsScreenLambda12(splitDelegate: MutableState<Split?>): Split? = splitDelegate.value

private fun settingsScreenLambda13(splitDelegate: MutableState<Split?>, split: Split?) { splitDelegate.value = split }

private fun settingsScreenLambda15(policyDelegate: MutableState<PolicyInfo?>): PolicyInfo? = policyDelegate.value

private fun settingsScreenLambda16(policyDelegate: MutableState<PolicyInfo?>, info: PolicyInfo?) { policyDelegate.value = info }

private fun settingsScreenLambda18(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun settingsScreenLambda19(errorDelegate: MutableState<String?>, s: String?) { errorDelegate.value = s }

private fun settingsScreenLambda21(sheetDelegate: MutableState<Sheet?>): Sheet? = sheetDelegate.value

private fun settingsScreenLambda22(sheetDelegate: MutableState<Sheet?>, sheet: Sheet?) { sheetDelegate.value = sheet }

private fun settingsScreenLambda24(iconSheetDelegate: MutableState<Boolean>): Boolean = iconSheetDelegate.value

private fun settingsScreenLambda25(iconSheetDelegate: MutableState<Boolean>, z: Boolean) { iconSheetDelegate.value = z }

private fun settingsScreenLambda28(iconNoteDelegate: MutableState<String?>): String? = iconNoteDelegate.value

private fun settingsScreenLambda29(iconNoteDelegate: MutableState<String?>, s: String?) { iconNoteDelegate.value = s }

/**
 * Status arrives as a read-only State, so it has a getter but no setter.
 */
private fun settingsScreenLambda30(statusDelegate: State<Status>): Status = statusDelegate.value

private fun settingsScreenLambda32(attemptDelegate: MutableState<Int>): Int = attemptDelegate.value

private fun settingsScreenLambda33(attemptDelegate: MutableState<Int>, i: Int) { attemptDelegate.value = i }

private fun advancedGateLambda1(askingDelegate: MutableState<Boolean>): Boolean = askingDelegate.value

private fun advancedGateLambda2(askingDelegate: MutableState<Boolean>, z: Boolean) { askingDelegate.value = z }

private fun resetBlockLambda1(confirmDelegate: MutableState<Boolean>): Boolean = confirmDelegate.value

private fun resetBlockLambda2(confirmDelegate: MutableState<Boolean>, z: Boolean) { confirmDelegate.value = z }

private fun resetBlockLambda4(ownDelegate: MutableState<Boolean>): Boolean = ownDelegate.value
