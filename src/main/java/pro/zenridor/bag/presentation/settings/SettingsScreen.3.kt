package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Account block: shows the account rows, or the logout or delete confirmation in their place.
 */
@Composable
private fun LogoutBlock(tunnel: ApiTunnelController) {
    var confirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Системный «назад» закрывает подтверждение.
    BackStep(confirm) { confirm = false }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val apiStatus by tunnel.status.collectAsState()

    if (!confirm) {
        BagGroup(
            tr("АККАУНТ"),
            items = listOfNotNull(
                // Почта входа показывается, только если она известна.
                apiStatus?.takeIf { it.emailKnown }?.let { st ->
                    @Composable { BagRow(BagIcons.Lock, st.email) }
                },
                @Composable {
                    // Both rows open the same confirmation, and the deleting flag picks which text
                    // and action it shows. Clearing the error stops a message from the other
                    // action from showing.
                    BagRow(BagIcons.SignOut, tr("Выйти из аккаунта"), onClick = { deleting = false; error = null; confirm = true })
                },
                // Удалить аккаунт — для всех.
                @Composable {
                    BagRow(BagIcons.Trash, tr("Удалить аккаунт"), onClick = { deleting = true; error = null; confirm = true })
                },
            )
        )
        // Returning early keeps the confirmation, Cancel button and error out of the list view.
        return
    }

    // Only an ApiException is caught and shown. Other exceptions pass through, and finally still
    // clears busy.
    if (deleting) {
        // Подтверждение удаления аккаунта.
        BagNotice(
            message = tr("Аккаунт удалится навсегда: подписка, оставшиеся дни, бонусы, устройства и история. Туннель сразу отключится на всех устройствах. 30 дней удаление можно отменить только через поддержку."),
            tone = BagColors.danger,
            icon = BagIcons.Warning,
            cta = if (busy) tr("Удаляем…") else tr("Удалить навсегда"),
            onClick = { scope.launch { busy = true; error = null; try { tunnel.deleteAccount() } catch (e: pro.zenridor.bag.data.api.ApiException) { error = e.message ?: tr("Не удалось удалить аккаунт") } finally { busy = false } } }
        )
    } else {
        BagNotice(
            message = tr("Туннель отключится, и это устройство выйдет из аккаунта. Настройки и свои подключения останутся. Войти снова можно по почте."),
            tone = BagColors.warn,
            icon = BagIcons.Warning,
            cta = if (busy) tr("Выходим…") else tr("Выйти"),
            onClick = { scope.launch { busy = true; error = null; try { tunnel.logout() } catch (e: pro.zenridor.bag.data.api.ApiException) { error = e.message ?: "Не удалось выйти" } finally { busy = false } } }
        )
    }
    Spacer(Modifier.height(8.dp))
    BagTextButton(tr("Отмена"), onClick = { confirm = false })
    // Copied to a local so it can be smart-cast, which a delegated state property cannot be.
    val err = error
    if (err != null) {
        Spacer(Modifier.height(8.dp))
        BagNotice(err, tone = BagColors.danger, icon = BagIcons.XCircle)
        // The website link appears only after a failed deletion, not after a failed logout.
        if (deleting) BagTextButton(tr("Удалить на сайте"), onClick = { openUrl("https://vpn-service.example/account/delete") })
    }
}
