package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.tunnel.ApiTunnelController

// Private helper rows and click handlers used by the settings screen: the account
// email row, the sign-out and delete-account rows with their confirm handlers, the
// policy note and reset rows, a translation helper and the copy icon row. Members
// they rely on are declared elsewhere in the screen file:
//   private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean)
//   private fun setDeleting(deleting: MutableState<Boolean>, value: Boolean)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setError(error: MutableState<String?>, value: String?)
//   private fun setAsk(ask: MutableState<Boolean>, value: Boolean)

@Composable
private fun LogoutEmailRow(st: Status) {
    // When the email is empty, a row linking to the website is shown instead of the address.
    if (st.email.isNotEmpty()) {
        BagRow(
            title = tr("Почта"),
            sub = st.email,
            leading = { BagIcon(BagIcons.List, size = 18.dp, tint = BagColors.hint) },
        )
    } else {
        // Почты нет — ведём на сайт, чтобы привязать её.
        BagRow(
            title = tr("Почта не привязана"),
            sub = tr("Привяжите её на сайте — иначе без ключа из 12 слов в аккаунт не войти"),
            leading = { BagIcon(BagIcons.Alert, size = 18.dp, tint = BagColors.status) },
            trailing = { TrailingChevron() },
            onClick = { openUrl("https://vpnapp.example") },
        )
    }
}

/**
 * Строка «Выйти из аккаунта» в DANGER-цвете.
 */
@Composable
private fun LogoutAccountRow(
    deletingHolder: MutableState<Boolean>,
    confirmHolder: MutableState<Boolean>,
    errHolder: MutableState<String?>,
) {
    BagRow(
        title = tr("Выйти из аккаунта"),
        leading = { BagIcon(BagIcons.Logout, size = 18.dp, tint = BagColors.danger) },
        titleColor = BagColors.danger,
        onClick = {
            setDeleting(deletingHolder, false)
            setConfirm(confirmHolder, true)
            setError(errHolder, null)
        },
    )
}

/**
 * Строка «Удалить аккаунт» в DANGER-цвете.
 */
@Composable
private fun DeleteAccountRow(
    deletingHolder: MutableState<Boolean>,
    confirmHolder: MutableState<Boolean>,
    errHolder: MutableState<String?>,
) {
    BagRow(
        title = tr("Удалить аккаунт"),
        sub = tr("Навсегда: подписка, устройства и история"),
        leading = { BagIcon(BagIcons.Alert, size = 18.dp, tint = BagColors.danger) },
        titleColor = BagColors.danger,
        onClick = {
            setDeleting(deletingHolder, true)
            setConfirm(confirmHolder, true)
            setError(errHolder, null)
        },
    )
}

/**
 * Подтверждение выхода: пока идёт операция, повторный тап игнорируется.
 */
private fun onLogoutConfirm(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
) {
    // A tap while busy is true starts nothing. The finally block clears busy after success or
    // failure, so the row can be used again.
    if (!isBusy(busy)) {
        scope.launch {
            busy.value = true
            try {
                tunnel.logout()
            } catch (e: Exception) {
                // Only the exception message is kept, and it can be null, which leaves no error
                // text.
                setError(error, e.message)
            } finally {
                busy.value = false
            }
        }
    }
}

/**
 * Подтверждение удаления: пока идёт операция, повторный тап игнорируется.
 */
private fun onDeleteConfirm(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
) {
    // The guard and reset work the same as in onLogoutConfirm, but deleteAccount is called
    // instead.
    if (!isBusy(busy)) {
        scope.launch {
            busy.value = true
            try {
                tunnel.deleteAccount()
            } catch (e: Exception) {
                setError(error, e.message)
            } finally {
                busy.value = false
            }
        }
    }
}

@Composable
private fun PolicyNoteRow(p: PolicyInfo) {
    // An empty note falls back to the default title.
    val title = p.note.ifEmpty { tr("BAG подобрал настройки для вашей сети") }
    // Domains and CIDRs count together. For example, 3 domains and 2 CIDRs give plural(5, ...).
    // With neither, the subtitle is null.
    val sub = if (p.domains.size + p.cidrs.size > 0) {
        plural(p.domains.size + p.cidrs.size, "сайт напрямую", "сайта напрямую", "сайтов напрямую")
    } else null
    BagRow(
        title = title,
        sub = sub,
        leading = { BagIcon(BagIcons.Info, size = 18.dp, tint = BagColors.hint) },
    )
}

/** Кнопка сброса — показывает диалог подтверждения. */
@Composable
private fun PolicyResetRow(askReset: MutableState<Boolean>) {
    BagRow(
        title = tr("Вернуть к рекомендованным"),
        sub = tr("Вы меняли настройки сами — вернуть советы BAG"),
        leading = { BagIcon(BagIcons.Undo, size = 18.dp, tint = BagColors.accent) },
        trailing = { TrailingChevron() },
        onClick = { setAsk(askReset, true) },
    )
}

/** Подтверждение сброса: закрыть диалог и вызвать onReset. */
private fun onResetConfirm(onReset: () -> Unit, askReset: MutableState<Boolean>) {
    // The dialog flag is cleared before onReset runs, so it is already false if onReset throws.
    setAsk(askReset, false)
    onReset()
}

private fun translate(it: String): String = tr(it)

/**
 * Иконка копирования (Copy); показывается только при непустом значении.
 */
@Composable
private fun CopyRowIcon(value: String) {
    // Nothing is drawn for an empty value.
    if (value.isNotEmpty()) BagIcon(BagIcons.Copy, size = 18.dp, tint = BagColors.hint)
}
