/*
 * Loads the account's notices through BagApi and shows them with a "New" and an "All" tab.
 * NoticesStore holds the list and the last error as Compose state and refreshes it after each
 * open. NoticeOpenAction opens a notice in the background and switches to "All", because "New"
 * filters out read items. NoticeUi.of turns a Notice into display strings, including a local date.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.presentation.BackStep

/** Уведомления аккаунта: список от службы и отметка о прочтении. */
class NoticesStore(private val api: BagApi) {
    /**
     * Only load replaces the list. A failed load keeps the previous items.
     */
    var items by mutableStateOf<List<Notice>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * A success clears any error. A failure leaves items as they were and sets only the message.
     */
    suspend fun load() {
        runCatching { api.notices() }
            .onSuccess { items = it; error = null }
            .onFailure { error = humanError(it.message) }
    }

    /** Открывает уведомление: отмечает прочитанным и открывает его ссылку, если она есть. */
    suspend fun open(n: Notice) {
        // readNotice is called only for unread notices. If it fails, the error is set, but the
        // link is still opened and load still runs. A successful load then clears that error.
        runCatching { if (!n.read) api.readNotice(n.id) }.onFailure { error = humanError(it.message) }
        if (n.url.isNotEmpty()) openUrl(n.url)
        load()
    }
}

/** Строка уведомления в том виде, как её показывает список. */
data class NoticeUi(val title: String, val body: String, val date: String, val unread: Boolean) {
    companion object {
        /**
         * The day comes first with a 24-hour clock, and the pattern is formatted in the device's
         * time zone.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

        /**
         * time is read as epoch seconds. Zero or a negative value gives an empty date, which
         * NoticeRow then hides.
         */
        fun of(n: Notice) = NoticeUi(
            title = n.title,
            body = n.body,
            date = if (n.time > 0) dateFormat.format(Instant.ofEpochSecond(n.time).atZone(ZoneId.systemDefault())) else "",
            unread = !n.read,
        )
    }
}

/** Вкладка списка: 0 — новые, 1 — все. */
fun noticesTab(tab: MutableState<Int>): Int = tab.value

/** Нажатие на уведомление: открыть его и перейти во «Все», где прочитанное остаётся видно. */
internal class NoticeOpenAction(
    private val scope: CoroutineScope,
    private val store: NoticesStore,
    private val notice: Notice,
    private val tab: MutableState<Int>,
) : () -> Unit {
    /**
     * The tab switches right away, before open finishes, so the list shows "All" while the reload
     * is still running.
     */
    override fun invoke() {
        scope.launch { store.open(notice) }
        tab.value = 1
    }
}

/** Строка списка; во вкладке «Все» ([onDashboard]) текст показан целиком. */
@Composable
fun NoticeRow(row: NoticeUi, onDashboard: Boolean, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The whole row is the click target. Padding is applied after clickable, so the padded area
    // also responds.
    Column(modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            row.title,
            style = BagTypography.body,
            fontWeight = if (row.unread) FontWeight.Bold else FontWeight.Normal,
            color = if (row.unread) BagColors.text else BagColors.hint,
        )
        if (row.body.isNotEmpty()) {
            // Outside onDashboard the body is cut to one line.
            Text(row.body, style = BagTypography.hint, maxLines = if (onDashboard) Int.MAX_VALUE else 1)
        }
        if (row.date.isNotEmpty()) Text(row.date, style = BagTypography.mono, color = BagColors.hint)
    }
}

/** Экран уведомлений: вкладки «Новые» и «Все». */
@Composable
fun NoticesScreen(api: BagApi, onBack: () -> Unit) {
    // A new store is created only when api changes, which also restarts the load effect below.
    val store = remember(api) { NoticesStore(api) }
    val scope = rememberCoroutineScope()
    val tab = remember { mutableIntStateOf(0) }
    // Loads once per store. Later refreshes happen only through open.
    LaunchedEffect(store) { store.load() }
    BackStep(true, onBack)

    // Tab 0 keeps only unread items. After a read and reload, an opened notice leaves this list.
    val items = if (noticesTab(tab) == 0) store.items.filter { !it.read } else store.items
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp)) {
            BagIconButton(BagIcons.ChevronLeft, onBack)
            BagTextButton(tr("Новые"), { tab.value = 0 }, color = if (tab.value == 0) BagColors.brand else BagColors.hint)
            BagTextButton(tr("Все"), { tab.value = 1 }, color = if (tab.value == 1) BagColors.brand else BagColors.hint)
        }
        store.error?.let { Column(Modifier.padding(16.dp)) { BagNotice(it, BagColors.danger, BagIcons.XCircle) } }
        if (items.isEmpty()) Text(tr("Уведомлений нет"), style = BagTypography.hint, modifier = Modifier.padding(16.dp))
        LazyColumn {
            // Items are keyed by notice id, so ids must be unique within the list: Compose rejects
            // a repeated key in a lazy list.
            itemsIndexed(items, key = { _, n -> n.id }) { index, _ ->
                NoticeItem(items, scope, store, tab)(this, index)
            }
        }
    }
}
