/*
 * Lets a signed-in user admit another device to this account by scanning the login QR code that
 * device shows. The scan button launches scanAndLinkTv with the screen's state holders, and any
 * exception from that call clears busy and becomes a readable error. When confirm is true and info
 * holds a DeviceLoginInfo, a card shows the device and its code, and approving it calls
 * approveDeviceLogin with that code. scannedCode accepts either the full link built by loginQrText
 * in LoginPanes or the bare eight-character code.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.DeviceLoginInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

private val loginLink = Regex("^(?:bag://login\\?code=)?([A-Z2-9]{8})$")

/** Код входа внутри отсканированного: ссылка из QR-кода входа BAG или сам код; иначе null. */
fun String.scannedCode(): String? = loginLink.find(trim())?.groupValues?.get(1)

/** Подключить другое устройство: отсканировать его QR-код входа и впустить его в этот аккаунт. */
@Composable
fun LinkTvScreen(device: DevicePermissions, tunnel: ApiTunnelController) {
    // This composable never reads code itself. It only hands the holder to scanAndLinkTv along
    // with error, busy, info and confirm.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<DeviceLoginInfo?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(tr("Откройте вход по QR-коду на другом устройстве и отсканируйте код с его экрана."), style = BagTypography.hint)
        Spacer(Modifier.height(12.dp))
        BagButton(tr("Сканировать QR-код"), {
            // The old success line is hidden first, so a finished link does not stay visible over
            // a new scan.
            done.value = false
            scope.launch {
                runCatching { scanAndLinkTv(device, tunnel, code, error, busy, info, confirm) }
                    .onFailure { busy.value = false; error.value = humanError(it.message) }
            }
        }, Modifier.fillMaxWidth(), loading = busy.value)
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
        val i = info.value
        // The card needs both flags. A non-null info with confirm false, for example after a
        // successful approval, shows nothing.
        if (confirm.value && i != null) {
            Spacer(Modifier.height(12.dp))
            BagCard(Modifier.fillMaxWidth()) {
                // A blank device name falls back to a generic label, so the row is never empty.
                BagRow(i.device.ifEmpty { tr("Устройство") }, tr("Код") + " " + i.code)
                BagButton(tr("Впустить в аккаунт"), {
                    scope.launch {
                        // On success the card hides and the done line appears. On failure the card
                        // stays, so the same code can be approved again.
                        runCatching { tunnel.api.approveDeviceLogin(i.code) }
                            .onSuccess { confirm.value = false; done.value = true }
                            .onFailure { error.value = humanError(it.message) }
                    }
                }, Modifier.fillMaxWidth().padding(16.dp))
            }
        }
        if (done.value) {
            Spacer(Modifier.height(12.dp))
            Text(tr("Готово: устройство вошло в аккаунт"), style = BagTypography.body, color = BagColors.brand)
        }
    }
}
