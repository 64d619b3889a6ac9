package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.BagToggle
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Two-step reset: the button opens a confirmation, and only its CTA clears the tunnel settings and
 * then the local prefs.
 */
@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs,onDone: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    var own by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Системный «назад» выходит из режима подтверждения
    BackStep(confirm) { confirm = false }
    val scope = rememberCoroutineScope()
    // Подтверждение «Сброшено» живёт 2.5 c, потом исчезает.
    LaunchedEffect(done) {
        if (done) {
            delay(2500)
            done = false
        }
    }

    if (!confirm) {
        BagGroup(
            tr("СБРОС"),
            rows = listOf<@Composable () -> Unit>({
                BagTextButton(if (done) tr("Сброшено") else tr("Сбросить настройки")) {
                    // Each new confirmation starts with the toggle off and drops a stale error and
                    // the «Сброшено» label.
                    own = false
                    error = null
                    done = false
                    confirm = true
                }
            }),
        )
        // Ошибка сброса — danger-нотис под карточкой.
        error?.let {
            Spacer(Modifier.height(8.dp))
            BagNotice(it, tone = BagColors.danger, icon = BagIcons.XCircle)
        }
        // In confirmation mode the group and error notice are not drawn.
        return
    }

    BagNotice(
        body =
            tr("Сбросить все настройки? Вернутся исходные: защита, сайты и приложения мимо туннеля, игровой режим, DNS, протокол, вид окна. Вход в аккаунт останется. Настройки туннеля применятся при следующем подключении."),
        tone = BagColors.warn,
        icon = BagIcons.Warning,
        cta = if (busy) tr("Сбрасываю…") else tr("Сбросить"),
        onCta = {
            scope.launch {
                busy = true
                try {
                    // Tunnel first: if it throws, prefs.reset is skipped, confirm stays open and
                    // onDone is not called.
                    tunnel.settingsClear()
                    // The toggle value from the confirmation is passed through unchanged.
                    prefs.reset(own)
                    done = true
                    confirm = false
                    error = null
                    onDone()
                } catch (e: Exception) {
                    // A null message leaves error null, so no notice appears.
                    error = e.message
                } finally {
                    busy = false
                }
            }
        },
    )
    Spacer(Modifier.height(8.dp))
    BagCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("В моём оформлении"), modifier = Modifier.weight(1f))
            BagToggle(own) { own = it }
        }
    }
    BagTextButton(tr("Отмена")) { confirm = false }
    Spacer(Modifier.height(8.dp))
}
