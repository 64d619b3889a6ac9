/*
 * Shows the apps the tunnel can send around itself and lets the user mark each one as "direct".
 * The list is loaded from `tunnel.api` in two passes. Each switch flip sends the whole set of
 * direct ids, and the server's reply replaces the local list. Searching by name or id filters the
 * list, and the result is grouped by kind. Row icons are fetched lazily into a map keyed by app
 * id, which every row reads from.
 */
package pro.zenridor.bag.presentation.apps

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.AppInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSkeletonRows
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

// Список приложений с поиском и группировкой по типу.
@Composable
fun AppsScreen(tunnel: ApiTunnelController) {
    // Always replaced as a whole by a server reply, from the initial load or from `toggle`, and
    // never edited item by item here.
    var apps by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    // От active зависит текст подсказки под заголовком.
    var active by remember { mutableStateOf(false) }
    // Only a successful full load resets this to null; a later successful toggle leaves an earlier
    // message on screen.
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Иконки приложений по id, подгружаются по одной.
    val icons = remember { mutableStateMapOf<String, ImageBitmap?>() }
    val scope = rememberCoroutineScope()
    // One request at a time, so a quick second flip is built on the first one's reply.
    val sending = remember { Mutex() }
    // Used only to choose the hint suffix while the tunnel is active.
    val android = LocalBagLayout.current == BagLayout.Phone

    // Переключить «напрямую» для приложения: отправить новый набор и взять
    // ответ сервера.
    fun toggle(id: String, on: Boolean): Job =
        scope.launch {
            // The lock is taken before the set is built from `apps`, so a waiting toggle reads the
            // list the previous reply wrote. Unlocking in `finally` keeps a failed request from
            // blocking later flips.
            sending.lock()
            // Example: with a and b direct, `toggle("c", true)` sends [a, b, c] and `toggle("a",
            // false)` sends [b]. Toggling a state the list already has sends the set unchanged.
            val direct = apps.filter { it.direct }.map { it.id }.toMutableSet()
            if (on) direct.add(id) else direct.remove(id)
            try {
                val r = tunnel.api.setApps(direct.toList())
                // The switch follows the server's list, not the requested value, so a refused
                // change shows up as the old state.
                apps = r.apps
                active = r.active
            } catch (e: Throwable) {
                // `apps` is left untouched on failure, so the switch stays where it was and only
                // the notice appears.
                error = humanError(e.message)
            } finally {
                sending.unlock()
            }
        }

    // Сначала быстрый ответ, затем полный.
    LaunchedEffect(Unit) {
        try {
            // If this call fails, the error is shown but the second pass still runs below.
            val r = tunnel.api.apps()
            apps = r.apps
            active = r.active
        } catch (e: Throwable) {
            error = humanError(e.message)
        }

        // Ошибку второго запроса молча игнорируем: первый ответ уже на экране.
        try {
            val r = tunnel.api.apps(true)
            apps = r.apps
            active = r.active
            // Clears an error left by the quick pass once the full list has arrived.
            error = null
        } catch (_: Throwable) {
        }
    }

    // Counted on the full list rather than the filtered one, so the hint does not change while
    // searching.
    val chosen = apps.filter { it.direct }
    // Example: the query " Tel " becomes "tel" and matches a name "Telegram" or an id containing
    // "tel" in any case. A blank query shows everything.
    val q = query.trim().lowercase()
    val shown = if (q.isEmpty()) apps else apps.filter {
        it.name.lowercase().contains(q) || it.id.lowercase().contains(q)
    }
    // Группа "trading" всегда в конце.
    val groups = shown.groupBy { it.kind }.toList()
        .sortedBy { if (it.first == "trading") 1 else 0 }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = BagSpacing.page),
        contentPadding = PaddingValues(bottom = BagSpacing.xl),
    ) {
        // Введение: что значит переключатель.
        item {
            Text(
                text = when {
                    // With nothing direct, this general explanation is shown; otherwise a
                    // pluralised count is shown, followed by a note on when the change applies.
                    chosen.isEmpty() -> tr("Отмеченные приложения ходят в интернет мимо туннеля — как будто BAG выключен только для них.")
                    else -> plural(chosen.size, "приложение напрямую", "приложения напрямую", "приложений напрямую") +
                        if (active) {
                            // When the tunnel is active and the layout is not Phone, the suffix is
                            // empty and only the count is shown.
                            if (android) " · " + tr("применится сразу, туннель переподключится на секунду") else ""
                        } else {
                            " · " + tr("вступит в силу при подключении")
                        }
                },
                style = BagTypography.hint,
                modifier = Modifier.padding(vertical = 10.dp),
            )
            error?.let { BagNotice(it, BagColors.danger, BagIcons.XCircle) }
            // The search field appears only for lists longer than 8.
            if (apps.size > 8) {
                BagField(value = query, onValueChange = { query = it },
                    label = tr("Поиск по названию"), modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(BagSpacing.l))
            }
        }

        groups.forEach { (kind, list) ->
            item {
                // Each group is one lazy item, so all of its rows are composed together.
                BagGroup(tr(kindTitle(kind)), items = list.map { a ->
                    @Composable {
                        // Подгружаем иконку, если её ещё нет.
                        LaunchedEffect(a.id) {
                            // The id is stored even when the icon is missing or fails to decode,
                            // so a null entry means "show the placeholder" and is never requested
                            // again.
                            // A failed request stores null too.
                            if (a.id !in icons) {
                                icons[a.id] = runCatching { tunnel.api.appIcon(a.id) }.getOrNull()
                                    ?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
                            }
                        }
                        val title = a.name
                        // Example: a note plus a running app gives "note · запущено". With
                        // neither, the empty string becomes null so `BagRow` gets no subtitle.
                        val subtitle = listOfNotNull(
                            a.note.takeIf { it.isNotEmpty() }?.let { tr(it) },
                            if (a.running) tr("запущено") else null,
                        ).joinToString(" · ").ifEmpty { null }
                        // Both the switch and a tap on the row go through `toggle`, so they share
                        // the same mutex and the same server round trip.
                        BagRow(
                            title = title,
                            subtitle = subtitle,
                            leading = { AppIconImage(icons[a.id]) },
                            trailing = { BagSwitch(a.direct, onCheckedChange = { toggle(a.id, it) }) },
                            onClick = toggleOf(a.direct, onChange = { toggle(a.id, it) }),
                        )
                    }
                })
                // This explanatory text follows only the trading group.
                if (kind == "trading") {
                    Text(
                        text = tr("Заранее подготовленные пути BAG: терминалы брокеров идут напрямую — бирже и брокеру нужен ваш обычный российский адрес и связь без лишней задержки. Работает само, выключить можно переключателем."),
                        style = BagTypography.hint,
                        modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
                    )
                }
                Spacer(Modifier.height(BagSpacing.l))
            }
        }

        // Список ещё не пришёл.
        if (apps.isEmpty() && error == null) {
            // Placeholder rows stay while the list is empty and no error is set.
            item { BagSkeletonRows(count = 6) }
        }
        // Shown only when a search has filtered out every app, which is not the same as the list
        // not having arrived yet.
        if (apps.isNotEmpty() && shown.isEmpty()) {
            item {
                Text(
                    text = tr("Ничего не нашлось"),
                    style = BagTypography.body, color = BagColors.hint,
                    modifier = Modifier.padding(BagSpacing.xl),
                )
            }
        }
    }
}

// Квадратная подложка под иконку; без картинки — приглушённая заглушка того же размера.
@Composable
private fun AppIconImage(bmp: ImageBitmap?) {
    // The box is a fixed 34dp in both cases, so rows line up whether the bitmap or the 20dp
    // placeholder glyph is drawn.
    Box(
        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
            )
        } else {
            BagIcon(BagIcons.Apps, size = 20.dp, tint = BagColors.hint)
        }
    }
}

/**
 * Returns an untranslated key that the caller passes through `tr`; any kind not listed here falls
 * into the last group title.
 */
private fun kindTitle(kind: String): String = when (kind) {
    "messenger" -> "МЕССЕНДЖЕРЫ"
    "media" -> "МЕДИА"
    "dev" -> "РАЗРАБОТКА"
    "browser" -> "БРАУЗЕРЫ"
    "running" -> "ЗАПУЩЕНЫ"
    "game" -> "ИГРЫ"
    "trading" -> "ТОРГОВЛЯ — ГОТОВЫЕ ПУТИ BAG"
    else -> "ПРОЧЕЕ"
}
