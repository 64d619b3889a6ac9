package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.BackStep

// ----- helpers -----

private fun dnsLabel(t: Tunnel): String = when (t.dns) {
    "custom"  -> t.dnsCustom
    "adguard" -> tr("AdGuard — без рекламы")
    "google"  -> "Google 8.8.8.8"
    "quad9"   -> "Quad9 9.9.9.9"
    "system"  -> tr("Системный")
    else      -> "Cloudflare 1.1.1.1"
}

private fun methodLabel(m: String): String = when (m) {
    "reality" -> "VLESS REALITY"
    "hy2"     -> "Hysteria 2"
    "awg"     -> "AmneziaWG"
    "xhttp"   -> "XHTTP"
    else      -> tr("Автоматически")
}

private fun dpiLabel(d: String): String = when (d) {
    "strong"   -> tr("Усиленный")
    "fragment" -> tr("Фрагментирование")
    else       -> tr("Выключен")
}

private fun ipModeLabel(m: String): String = when (m) {
    "ipv4" -> tr("Только IPv4")
    "ipv6" -> tr("Предпочитать IPv6")
    "both" -> tr("IPv4 и IPv6")
    else   -> tr("Авто")
}

/**
 * Any other value, including an empty one, shows as "TLS ClientHello".
 */
private fun fragPacketsLabel(p: String): String = when (p) {
    "1-1" -> "1-1"
    "1-2" -> "1-2"
    "1-3" -> "1-3"
    else  -> "TLS ClientHello"
}

@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    // Every settings row sits in one lambda, so the group gets one entry plus the optional reset
    // entry. The list is rebuilt on each composition, so the reset entry always follows the
    // current state.
    val rows = mutableListOf<@Composable () -> Unit>(
        {
            BagRow(tr("Маршрут"), p.routing.ifEmpty { "default" })
            BagRow(tr("Протокол"), methodLabel(p.tunnelMethod))
            BagRow(tr("Режим IPv4"), ipModeLabel(p.ipMode))
            BagRow(tr("Обход DPI"), dpiLabel(p.dpi))
            // Fragment details apply only in "fragment" mode. Null strength or split values add no
            // row.
            if (p.dpi == "fragment") {
                p.dpiFragStrength?.let { BagRow(tr("Сила фрагментации"), it) }
                BagRow(tr("Пакеты"), fragPacketsLabel(p.dpiFragPackets))
                p.dpiSplitMode?.let { v -> BagRow("SplitMode", v) }
                p.dpiSplitSite?.let { v -> BagRow("SplitSite", v) }
            }
            SwitchRow(tr("Обход блокировок"), p.blockBypass)
            // The switch shows the inverse of blockQuic: on means QUIC is allowed.
            SwitchRow(tr("Не блокировать QUIC"), !p.blockQuic)
            SwitchRow(tr("Доступ LAN"), p.allowLan)
        }
    )

    // Whether the reset confirmation is shown; back closes it.
    var askDelegate by remember { mutableStateOf(false) }
    BackStep(askDelegate) { askDelegate = false }

    // The reset row appears only when the user has changed something, and it hides while the
    // confirmation is open so it can't be tapped twice.
    if (p.userSet.isNotEmpty() && !askDelegate) {
        rows.add { BagDestructiveRow(tr("Вернуть рекомендованные настройки…")) { askDelegate = true } }
    }

    BagGroup(header = tr("РЕКОМЕНДАЦИИ BAG"), rows = rows)

    if (askDelegate) {
        Spacer(Modifier.height(8.dp))
        BagNotice(
            text = tr("Вернуть рекомендованные настройки? То, что вы меняли сами, заменится советами BAG."),
            tint = BagColors.warn,
            icon = BagIcons.Warning,
            actionLabel = tr("Вернуть"),
            onAction = {
                onReset()
                askDelegate = false
            },
        )
        // Cancel closes the notice without calling onReset.
        BagTextButton(tr("Отмена"), { askDelegate = false })
    }
}
