/*
 * Draws one notice row inside a lazy list, building its display model and a cached open action and
 * passing both to NoticeRow.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Notice

internal class NoticeItem(
    private val items: List<Notice>,
    private val scope: CoroutineScope,
    private val store: NoticesStore,
    private val tab: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        with(lazyItemScope) {
            // The index comes from the lazy list and must lie within items, or the lookup throws.
            val n = items[index]
            val ui = NoticeUi.of(n)
            // True only when noticesTab returns 1, and it is passed on as onDashboard.
            val isInbox =
                noticesTab(tab) == 1
            // The open action is rebuilt only when scope, store or the notice changes
            val open =
                remember(scope, store, n) {
                    NoticeOpenAction(
                        scope,
                        store,
                        n,
                        tab,
                    )
                }
            NoticeRow(
                row = ui,
                onDashboard = isInbox,
                onOpen = open,
                modifier = Modifier.animateItem(),
            )
        }
    }
}
