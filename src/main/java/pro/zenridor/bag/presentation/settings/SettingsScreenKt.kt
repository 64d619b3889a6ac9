package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions

/**
 * Shown when the service lists certificates or the device's own check finds them; with neither, it
 * draws nothing.
 */
@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    // Установлен ли сертификат НУЦ на самом устройстве; при ошибке проверки считаем, что нет.
    var own by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    // Keyed on device so the check reruns for a new instance; until it finishes, own is false and
    // the notice may appear a frame late.
    LaunchedEffect(device) {
        // A failing check counts as not installed, so it never hides service findings.
        own = runCatching { device.stateCaInstalled() }.getOrDefault(false)
    }

    // Показываем, только если сертификаты нашла служба или сама проверка устройства.
    if (fromService.isEmpty() && !own) return

    // For ["A", "B"] this gives "A, B"; an empty list gives "", which selects the generic
    // sentence.
    val where = fromService.joinToString(", ") { it }

    Column(Modifier.padding(bottom = 16.dp)) {
        val text = (if (where.isNotEmpty()) {
            trf(
                "На устройстве установлены сертификаты НУЦ Минцифры России ({where}).",
                "where" to where,
            )
        } else {
            tr("На устройстве установлены сертификаты НУЦ Минцифры России.")
        }) + " " + tr(
            "Их ставят для работы российских сайтов — например, банков и госуслуг.",
        )
        // Expanding is one-way: the label is dropped once more is true.
        BagNotice(
            text,
            tint = BagColors.blue,
            icon = BagIcons.Info,
            actionLabel = if (!more) tr("Подробнее") else null,
            onAction = { more = true },
        )

        // Пояснение раскрывается по «Подробнее».
        if (more) {
            Text(
                tr(
                    "Это корневые сертификаты национального удостоверяющего центра. " +
                        "Сайты, подписанные ими, браузеры открывают как проверенные. " +
                        "BAG проверяет свои соединения по собственным правилам, поэтому работает " +
                        "одинаково — с этими сертификатами и без них.",
                ),
                style = BagTypography.hint,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            )

            // Prefix match, so entries with extra text after the name still count.
            if (fromService.any { it.startsWith("Яндекс Браузер") }) {
                Text(
                    tr(
                        "В Яндекс Браузере эти сертификаты встроены: он доверяет им сам, " +
                            "независимо от настроек системы, и убрать их из браузера нельзя.",
                    ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                )
            }
        }
    }
}
