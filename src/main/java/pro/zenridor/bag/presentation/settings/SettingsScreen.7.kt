package pro.zenridor.bag.presentation.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    prefs: UiPrefs,
    xray: pro.zenridor.bag.xray.XrayCore,
    device: DevicePermissions,
    onBugReport: () -> Unit,
    onBack: () -> Unit,
) {
    Onboarding {
        // Modifier order matters here. Navigation-bar padding and centeredPane come before
        // verticalScroll, so they stay fixed around the scrolling area. The horizontal padding
        // comes after it, so it insets the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .then(centeredPane)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Caption(
                icon = { GlyphIcon(BagIcons.Settings, 14.dp, BagRed) },
                line = { Text("НАСТРОЙКА BAG · ЗА 2 МИНУТЫ") },
            )
            HeadlineTitle("Настройка Bag")
            Spacer(Modifier.height(12.dp))
            Text(
                "Всё можно изменить позже в настройках.",
                color = BagTextMuted,
                fontSize = 12.sp,
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = BagLine,
            )

            // ── Тема ──
            val themes = remember { UiTheme.entries.toList() }
            Text(
                "ТЕМА",
                color = BagTextMuted,
                fontSize = 9.sp,
                fontFamily = JetBrainsMono,
                letterSpacing = 1.6.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // There is one tile per UiTheme entry, each with weight 1f, so all tiles share the
                // row equally. With 6.dp gaps, every added theme makes each tile narrower.
                for (t in themes) {
                    // Selection is compared against prefs.theme on each composition, and a tap
                    // writes the chosen theme straight back to prefs.theme.
                    val selected = prefs.theme == t
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) BagTealTint else BagBg2)
                            .border(
                                width = if (selected) 1.5.dp else 1.dp,
                                color = if (selected) BagTeal else BagLine,
                                shape = RoundedCornerShape(9.dp),
                            )
                            .semantics {
                                // The theme name doubles as the spoken label, and the selected
                                // flag marks the current tile for accessibility services.
                                contentDescription = t.name; this.selected = selected
                                // TalkBack не читает цвет плитки — озвучиваем название темы.
                                stateDescription = if (selected) "Тема выбрана" else "Тема не выбрана"
                            }
                            .clickable { prefs.theme = t },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            t.name,
                            color = if (selected) BagTeal else BagTextMuted,
                            fontSize = 9.sp,
                            fontFamily = JetBrainsMono,
                            letterSpacing = 1.6.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // This note is shown only on Android 12 (API 31) and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Цвета системных шторки, ключа и диалогов — следуют теме Android",
                    color = BagTextDim,
                    fontSize = 10.sp,
                )
            }

            // Строки настроек — общий BagRow.
            Spacer(Modifier.height(20.dp))

            // Цвет иконки = одному цвету плашки: различие только в начинке.
            @Composable fun eyeIcon() = BagPlate(BagIcons.Eye, BagPurpleBright)
            @Composable fun boltIcon() = BagPlate(BagIcons.Bolt, BagPurpleBright)

            // Лямбда пересоздаётся только при смене prefs.
            val setMatrix = remember(prefs) { { on: Boolean -> prefs.chooseMatrix(on) } }

            @Composable fun matrixSwitch() {
                // The switch reads prefs.matrix each time it is composed.
                BagSwitch(checked = prefs.matrix, onCheckedChange = setMatrix)
            }

            // The switch and the row click both go through the same remembered setMatrix, so both
            // paths change the preference the same way.
            BagRow(
                title = tr("Анимация"),
                desc = tr("«Матрица», пока поднимается туннель"),
                icon = { eyeIcon() },
                control = { matrixSwitch() },
                onClick = prefs.matrix.toggleOf(setMatrix),
            )

            // The simplified-animation row appears only while the core is not active. While it is
            // active, the row is not composed at all, so the setting cannot be changed from here.
            if (!xray.state.coreActive) {
                // `prefs.lite == null` — пользователь сам не выбирал, значение берётся
                // из того, слабое ли устройство.
                val lite = prefs.lite ?: device.weakDevice
                BagRow(
                    title = tr("Упростить анимацию"),
                    desc = if (device.weakDevice && prefs.lite == null) {
                        tr("Включено само: устройство слабое. Без свечения, «матрицы» и сцены заставки")
                    } else {
                        tr("Без свечения, «матрицы» и сцены заставки — плавнее на слабых устройствах")
                    },
                    icon = { boltIcon() },
                    control = {
                        BagSwitch(
                            checked = lite,
                            onCheckedChange = { prefs.chooseLite(it) },
                        )
                    },
                    // Нажатие на строку переключает то же, что тумблер.
                    onClick = remember(prefs, lite) { { prefs.chooseLite(!lite) } },
                )
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = BagLine,
            )

            BagRow(
                title = tr("Сообщить о проблеме"),
                desc = tr("Журнал приложим сами"),
                icon = { BagPlate(BagIcons.Mail, BagRed) },
                control = { GlyphIcon(BagIcons.ChevronRight, 14.dp, BagTextDim) },
                onClick = onBugReport,
            )
        }
    }
}
