package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.prefs.UiPrefs

@Composable
private fun languageRow(prefs: UiPrefs, purple: Long, sheet: MutableState<Sheet?>) {
    val label = tr("Язык")
    // A language with no entry in L10n.choices shows the system-default label.
    val cur = L10n.choices.firstOrNull { it.first == prefs.language }?.second ?: "Как в системе"
    // This keeps one click lambda across recompositions until prefs changes.
    val open = remember(prefs) { { openLanguageSheet(prefs, sheet) } }
    BagRow(title = label, subtitle = tr(cur), leading = { languageLeading(purple) }, trailing = { BagChevron() }, onClick = open)
}

@Composable
private fun scaleLeading(purple: Long) {
    BagPlate(BagIcons.Zoom, purple)
}
/**
 * Tags come from the scale choices, e.g. "1.25" becomes 1.25f. A non-numeric tag would throw
 * NumberFormatException.
 */
private fun applyScale(prefs: UiPrefs, tag: String) = prefs.chooseScale(tag.toFloat())

@Composable
private fun scaleRow(prefs: UiPrefs, purple: Long, sheet: MutableState<Sheet?>) {
    val label = tr("Масштаб")
    // toInt truncates, so 1.257 shows as "125 %".
    val cur = "${(prefs.scale * 100).toInt()} %"
    // The lambda is rebuilt only when prefs changes. It reads prefs.scale at click time, so the
    // preselected tag follows the current scale.
    val open = remember(prefs) { {
        val choices = listOf("1.0" to "100 %", "1.15" to "115 %", "1.25" to "125 %", "1.4" to "140 %", "1.6" to "160 %")
        // Preselect the preset tag matching the current scale, or fall back to its raw value
        val selected = listOf("1.0", "1.15", "1.25", "1.4", "1.6").firstOrNull { it.toFloat() == prefs.scale }
            ?: prefs.scale.toString()
        sheet.value = Sheet(tr("Масштаб"), choices, selected) { applyScale(prefs, it) }
    } }
    BagRow(title = label, subtitle = cur, leading = { scaleLeading(purple) }, trailing = { BagChevron() }, onClick = open)
}

@Composable
private fun gameOverlayLeading(purple: Long) {
    BagPlate(BagIcons.Gauge, purple)
}

private fun setGameOverlay(prefs: UiPrefs, on: Boolean) = prefs.chooseGameOverlay(on)

@Composable
private fun gameOverlaySwitch(prefs: UiPrefs) {
    val on = prefs.gameOverlay
    val set = remember(prefs) { { v: Boolean -> setGameOverlay(prefs, v) } }
    BagSwitch(on, onToggle = set)
}

@Composable
private fun gameOverlayRow(prefs: UiPrefs, purple: Long) {
    val label = tr("Пинг поверх игры")
    val sub = tr("Знак BAG и пинг в углу экрана, пока идёт игра")
    // Row taps invert the value read at click time, so they stay in step with the switch.
    val toggle = remember(prefs) { { prefs.chooseGameOverlay(!prefs.gameOverlay) } }
    BagRow(title = label, subtitle = sub, leading = { gameOverlayLeading(purple) }, trailing = { gameOverlaySwitch(prefs) }, onClick = toggle)
}

@Composable
private fun iconLeading(purple: Long) {
    BagPlate(BagIcons.Image, purple)
}

@Composable
private fun iconRow(iconNoteState: MutableState<String>, prefs: UiPrefs, purple: Long, iconSheetState: MutableState<Boolean>) {
    val label = tr("Иконка приложения")
    // A pending note replaces the current icon's title
    val ic = iconNoteState.value.ifEmpty { tr(appIconById(prefs.appIcon).title) }
    val open = remember { { iconSheetState.value = true } }
    BagRow(title = label, subtitle = ic, leading = { iconLeading(purple) }, trailing = { BagChevron() }, onClick = open)
}
