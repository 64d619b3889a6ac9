/*
 * Wraps Material 3 controls in the Bag look: each function takes its colors from BagColors, shapes
 * from BagRadius and text styles from BagTypography, and passes the caller's values through.
 * Screens build lists by putting BagRow items into BagGroup, which stacks them in one BagCard with
 * dividers between them. Rows take BagPlate, BagIcon, BagSwitch or Chevron as their leading and
 * trailing parts. BagButton, BagTextButton and BagField cover actions and input, BagNotice shows a
 * tinted message with an optional action, and BagSkeletonRows stands in for rows while data loads.
 * None keeps state beyond the skeleton's running animation.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.BagRadius
import pro.zenridor.bag.design.BagTypography

/** Основная кнопка: бренд-заливка; пока [loading], вместо текста крутится индикатор. */
@Composable
fun BagButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The height is fixed at 48 dp on top of the caller's modifier. The button is disabled while
    // loading as well, so further taps cannot fire until loading ends.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = BagRadius.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = BagColors.brand,
            contentColor = BagColors.onBrand,
            disabledContainerColor = BagColors.idle,
            disabledContentColor = BagColors.hint,
        ),
    ) {
        if (loading) {
            // The indicator replaces the label at 18 dp. Because the button is disabled while
            // loading, it always sits on the disabled idle container.
            CircularProgressIndicator(Modifier.size(18.dp), color = BagColors.hint, strokeWidth = 2.dp)
        } else {
            // The color is set to Unspecified so Text falls back to the content color the Button
            // provides: onBrand when enabled and hint when disabled.
            Text(text, style = BagTypography.bodyStrong.copy(color = Color.Unspecified))
        }
    }
}

/** Кнопка-ссылка без заливки. */
@Composable
fun BagTextButton(text: String, onClick: () -> Unit, color: Color = BagColors.brand, enabled: Boolean = true) {
    TextButton(onClick = onClick, enabled = enabled) {
        // A disabled link always uses hint, whatever color was passed. An enabled one uses the
        // given color, which defaults to brand.
        Text(text, style = BagTypography.bodyStrong, color = if (enabled) color else BagColors.hint)
    }
}

/** Карточка: базовая поверхность со скруглением карточки. */
@Composable
fun BagCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The Column adds no padding, so each caller pads its own content; BagRow does this with 16 by
    // 12 dp.
    Surface(modifier, shape = BagRadius.cardShape, color = BagColors.surface) {
        Column(content = content)
    }
}

/** Поле ввода. [glowFocus] подсвечивает рамку в фокусе ярче обычного. */
@Composable
fun BagField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    textStyle: TextStyle = BagTypography.body,
    glowFocus: Boolean = false,
) {
    // label and placeholder are wrapped into slots only when non-null, so a null leaves that slot
    // empty. maxLines defaults from singleLine: 1 for a single line, otherwise unbounded.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = BagColors.hint) } },
        leadingIcon = leadingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        shape = BagRadius.controlShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = if (glowFocus) BagColors.emeraldEdge else BagColors.brand,
            unfocusedBorderColor = BagColors.hint.copy(alpha = 0.35f),
            focusedLabelColor = BagColors.brand,
            unfocusedLabelColor = BagColors.hint,
            cursorColor = BagColors.brand,
            focusedContainerColor = BagColors.surface,
            unfocusedContainerColor = BagColors.surface,
        ),
    )
}

/** Группа строк в одной карточке под заголовком [header]. */
@Composable
fun BagGroup(header: String?, items: List<@Composable () -> Unit>) {
    // With a null header, no label is drawn and the card starts at the top of the column.
    Column(Modifier.fillMaxWidth()) {
        if (header != null) {
            Text(header, style = BagTypography.label, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp))
        }
        // An empty items list still draws an empty card.
        BagCard(Modifier.fillMaxWidth()) {
            items.forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider(color = BagColors.idle)
                item()
            }
        }
    }
}

/**
 * The icon is decorative: its null contentDescription leaves it out of accessibility output. The
 * tint defaults to LocalContentColor, so inside a button it follows that button's content color.
 */
@Composable
fun BagIcon(icon: ImageVector, size: Dp = 20.dp, tint: Color = LocalContentColor.current) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

@Composable
fun BagIconButton(icon: ImageVector, onClick: () -> Unit, size: Dp = 24.dp) {
    // size changes only the drawn icon; the touch target stays the one IconButton sets.
    IconButton(onClick = onClick) { BagIcon(icon, size) }
}

/** Плашка-сообщение в цвете [tone]; кнопка [cta] появляется вместе с [onClick]. */
@Composable
fun BagNotice(
    message: String,
    tone: Color,
    icon: ImageVector,
    cta: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The background is tone at 12% alpha, while the icon and the action button below use tone at
    // full strength.
    Surface(Modifier.fillMaxWidth(), shape = BagRadius.cardShape, color = tone.copy(alpha = 0.12f)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                BagIcon(icon, 20.dp, tone)
                Spacer(Modifier.width(10.dp))
                Text(message, style = BagTypography.body)
            }
            // The action appears only when both cta and onClick are given; either one alone shows
            // nothing.
            if (cta != null && onClick != null) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    BagTextButton(cta, onClick, color = tone)
                }
            }
        }
    }
}

/** Иконка на цветной подложке для начала строки. */
@Composable
fun BagPlate(icon: ImageVector, color: Color) {
    // A 30 dp square tinted with color at 16% alpha holds an 18 dp icon in the full color.
    // BagSkeletonRows copies this size for its placeholders.
    Box(
        Modifier.size(30.dp).background(color.copy(alpha = 0.16f), RoundedCornerShape(BagRadius.plate)),
        contentAlignment = Alignment.Center,
    ) {
        BagIcon(icon, 18.dp, color)
    }
}

/** Строка списка: иконка, заголовок с подписью и элемент справа; нажимается, если есть [onClick]. */
@Composable
fun BagRow(
    title: String,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    titleColor: Color = BagColors.text,
) {
    // Modifier order matters here. clickable comes before padding, so the whole padded row is the
    // touch and ripple area. alpha dims the row to half whenever enabled is false, even when the
    // row has no onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // The weight of 1 takes all the remaining width, which pushes trailing to the right edge
        // and lets long titles wrap instead of overlapping it.
        Column(Modifier.weight(1f)) {
            Text(title, style = BagTypography.body, color = titleColor)
            if (subtitle != null) Text(subtitle, style = BagTypography.hint)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** Заглушки строк, пока список загружается: мягко пульсируют. */
@Composable
fun BagSkeletonRows(count: Int) {
    // pulse runs from 0.4 to 0.9 and back, each way lasting BagMotion.slow times two milliseconds.
    // It repeats for as long as the rows stay composed.
    val pulse by rememberInfiniteTransition().animateFloat(
        initialValue = 0.4f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(BagMotion.slow * 2, easing = BagMotion.standard), RepeatMode.Reverse),
    )
    // The alpha applies to the whole column, so all rows pulse together. A count of zero leaves
    // the column empty.
    Column(Modifier.fillMaxWidth().alpha(pulse)) {
        repeat(count) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The grey square matches the size and corner of BagPlate, so loaded rows replace
                // placeholders without a jump.
                Box(Modifier.size(30.dp).background(BagColors.surfaceRaised, RoundedCornerShape(BagRadius.plate)))
                Spacer(Modifier.width(12.dp))
                // The bar takes 60% of the width left after the square and spacer.
                Box(Modifier.height(14.dp).fillMaxWidth(0.6f).background(BagColors.surfaceRaised, BagRadius.controlShape))
            }
        }
    }
}

@Composable
fun BagSwitch(checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    // The checked state uses the emerald colors and the unchecked state uses hint and idle, with
    // the border at 35% alpha.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = BagColors.onEmerald,
            checkedTrackColor = BagColors.emeraldTop,
            checkedBorderColor = BagColors.emeraldEdge,
            uncheckedThumbColor = BagColors.hint,
            uncheckedTrackColor = BagColors.idle,
            uncheckedBorderColor = BagColors.hint.copy(alpha = 0.35f),
        ),
    )
}

/** Нажатие на строку с переключателем: переключает [checked], если строка доступна. */
fun toggleOf(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit): () -> Unit =
    { if (enabled) onChange(!checked) }

/** Стрелка «дальше» в конце строки. */
@Composable
fun Chevron() {
    // An 18 dp right chevron in hint color, meant as the trailing part of a BagRow.
    BagIcon(BagIcons.ChevronRight, 18.dp, BagColors.hint)
}
