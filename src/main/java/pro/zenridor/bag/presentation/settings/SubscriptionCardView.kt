/*
 * Renders a subscription summary card that switches between nothing, a loading placeholder, a
 * timed-out placeholder and the full card, depending on whether a subscription and a loading flag
 * are present. The full card derives colour and expiry text from the days left, shows usage
 * against the traffic limit, and loads an avatar image through the optional API. The same API
 * instance, when passed, also enables the renew button, which opens the cabinet in a coroutine.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Subscription
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.home.openCabinet

/**
 * Карточка подписки. `null` без загрузки → ничего не рисуем,
 * во время загрузки — карточка-заглушка.
 */
@Composable
fun SubscriptionCard(
    sub: Subscription?,
    api: BagApi? = null,
    loading: Boolean = false,
    onLinkDevice: (() -> Unit)? = null,
) {
    // Таймаут загрузки: если подписка не пришла за 8 секунд — отмечаем это,
    // чтобы показать другую заглушку.
    var waited by remember { mutableStateOf(false) }
    // The effect is keyed on nullness, not on the subscription itself, so it restarts only when
    // sub flips between null and non-null; a new non-null subscription does not reset the timer,
    // and a subscription arriving before 8 s cancels the pending delay so waited stays false.
    LaunchedEffect(sub == null) {
        waited = false
        if (sub == null) {
            delay(8000L)
            waited = true
        }
    }

    when {
        // Must stay ahead of the plain loading branch, otherwise the timed-out placeholder could
        // never be chosen.
        sub == null && loading && waited -> {
            // Подписка так и не пришла за отведённое время.
            BagCard(Modifier.fillMaxWidth()) { ComposableSingletonsSubscriptionCardKt.noSubscriptionRow() }
        }
        sub == null && loading -> {
            // Подписка ещё загружается.
            BagCard(Modifier.fillMaxWidth()) { ComposableSingletonsSubscriptionCardKt.loadingRow() }
        }
        // With no subscription and loading false nothing is drawn, even after the timeout has
        // fired.
        sub == null -> Unit // подписки нет и загрузки нет → ничего
        else -> {
            val avatar = rememberAvatar(sub.avatar, api)
            // A null from daysLeft is treated below as a subscription with no end date; negative
            // values mean it has already expired.
            val days = daysLeft(sub.expire)
            val expired = days != null && days < 0
            // E.g. days = -1 gives danger, days = 3 gives warn, days = 30 or null gives the normal
            // text colour.
            val color = when {
                expired -> BagColors.danger
                days != null && days <= 7 -> BagColors.warn
                else -> BagColors.text
            }
            val expiry = buildString {
                append(
                    when {
                        expired -> trf("Подписка {until}", "until" to "${tr("закончилась")} ${untilText(sub.expire)}")
                        days == null -> tr("Подписка бессрочная")
                        else -> trf("Подписка {until}", "until" to untilText(sub.expire))
                    },
                )
                // The countdown suffix appears only for 0 to 7 days; since negatives are excluded,
                // the days <= 0 branch means exactly 0 and shows "less than a day", while days = 3
                // shows the plural form for 3.
                if (days != null && !expired && days <= 7) {
                    append(" · ")
                    append(
                        trf(
                            "осталось {days}",
                            "days" to if (days <= 0) tr("меньше дня") else plural(days, "день", "дня", "дней"),
                        ),
                    )
                }
            }
            BagCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(avatar, sub.avatarEmoji)
                        Spacer(Modifier.width(10.dp))
                        // Falls back from name to title to a fixed default, so the header is never
                        // blank.
                        Text(
                            sub.name.ifEmpty { sub.title.ifEmpty { tr("Подписка BAG") } },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The title goes on this line only when name is also set, because otherwise
                    // the title already fills the header; e.g. name "A", title "B", id "42" gives
                    // "B · ID 42", while an empty name and id hide the line entirely.
                    if (sub.id.isNotEmpty() || (sub.name.isNotEmpty() && sub.title.isNotEmpty())) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            listOfNotNull(
                                sub.title.takeIf { it.isNotEmpty() && sub.name.isNotEmpty() },
                                sub.id.takeIf { it.isNotEmpty() }?.let { "ID $it" },
                            ).joinToString(" · "),
                            style = BagTypography.hint,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(expiry, color = color, fontSize = 13.5.sp, fontWeight = if (expired) FontWeight.SemiBold else null)
                    Spacer(Modifier.height(4.dp))
                    // A total of zero or less is shown as unlimited and also suppresses the
                    // progress bar below.
                    Text(
                        if (sub.total <= 0) trf("{used} из безлимита", "used" to formatBytes(sub.used))
                        else trf("{used} из {total}", "used" to formatBytes(sub.used), "total" to formatBytes(sub.total)),
                        fontSize = 13.5.sp,
                    )
                    if (sub.total > 0) {
                        Spacer(Modifier.height(8.dp))
                        // The ratio is clamped, so used 150 of total 100 draws a full bar rather
                        // than overflowing; the bar turns to the warning colour from 90%, e.g.
                        // used 90 of 100 compares 90 >= 90.0.
                        val progress = remember(sub) { { (sub.used.toFloat() / sub.total).coerceIn(0f, 1f) } }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                            color = if (sub.used >= sub.total * 0.9) BagColors.warn else BagColors.brand,
                            trackColor = BagColors.hint.copy(alpha = 0.15f),
                        )
                    }
                    // Кнопки действий — только когда передан api.
                    if (api != null) {
                        Spacer(Modifier.height(12.dp))
                        // The scope is tied to this composition, so a pending cabinet open is
                        // cancelled if the card leaves the screen.
                        val scope = rememberCoroutineScope()
                        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // When both buttons are shown they split the row equally through
                            // weight 1; without the callback the renew button takes the full
                            // width.
                            if (onLinkDevice != null) {
                                BagButton(tr("Вход по QR"), onClick = onLinkDevice, modifier = Modifier.weight(1f))
                            }
                            // The trailing Unit makes the lambda return Unit instead of the
                            // launched Job, matching the click handler type.
                            val onRenew = remember(scope, api) { { scope.launch { openCabinet(api) }; Unit } }
                            BagButton(tr("Продлить"), onClick = onRenew, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun rememberAvatar(url: String, api: BagApi?): ImageBitmap? {
    // Keying on url resets the bitmap to null when the address changes, so the fallback shows
    // until the new image arrives.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        if (url.isNotEmpty() && api != null) {
            // Download or decode failures are swallowed into null, as is a null byte result,
            // leaving the emoji or icon fallback in place.
            bmp = runCatching { api.fetchBytes(url)?.let { it.decodeToImageBitmap() } }.getOrNull()
        }
    }
    return bmp
}

@Composable
private fun Avatar(bmp: ImageBitmap?, emoji: String) {
    // A 36 dp circle with a tinted background; the content prefers the bitmap, then the emoji,
    // then the crown icon.
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(BagColors.brand.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            bmp != null -> Image(
                bmp,
                null,
                Modifier.size(36.dp),
                contentScale = ContentScale.Crop,
            )
            emoji.isNotEmpty() -> Text(emoji, fontSize = 20.sp)
            else -> BagIcon(BagIcons.Crown, 18.dp, BagColors.brand)
        }
    }
}
