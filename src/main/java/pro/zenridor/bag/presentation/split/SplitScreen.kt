package pro.zenridor.bag.presentation.split

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Добавить введённый сайт: служба получает весь список и отвечает тем, что сохранила. */
internal fun addSite(
    s: Split,
    input: MutableState<String>,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    split: MutableState<Split>,
    error: MutableState<String>,
) {
    scope.launch {
        error.value = ""
        runCatching { tunnel.api.setSplit(s.copy(domains = s.domains + input.value.trim())) }
            .onSuccess { split.value = it; input.value = "" }
            .onFailure { error.value = humanError(it.message) }
    }
}

/** Сайты мимо туннеля: список, поле ввода и «Добавить». */
@Composable
fun SplitScreen(tunnel: ApiTunnelController) {
    val split = remember { mutableStateOf(Split()) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(tunnel) {
        runCatching { split.value = tunnel.api.split() }.onFailure { error.value = humanError(it.message) }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(tr("Эти сайты открываются напрямую, мимо туннеля — например, банки."), style = BagTypography.hint)
        Spacer(Modifier.height(12.dp))
        val s = split.value
        BagGroup(
            tr("САЙТЫ МИМО ТУННЕЛЯ"),
            items = if (s.domains.isEmpty()) {
                listOf<@Composable () -> Unit>({ BagRow(tr("Пока пусто"), leading = ComposableSingletonsSplitScreenKt.splitPlate) })
            } else {
                s.domains.map { d -> @Composable { BagRow(d, leading = ComposableSingletonsSplitScreenKt.globePlate) } }
            },
        )
        Spacer(Modifier.height(12.dp))
        BagField(input.value, { input.value = it }, Modifier.fillMaxWidth(), label = tr("Сайт, например bank.ru"))
        Spacer(Modifier.height(8.dp))
        BagButton(tr("Добавить"), SplitScreenAddAction(s, input, scope, tunnel, split, error), Modifier.fillMaxWidth())
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            BagNotice(error.value, BagColors.danger, BagIcons.XCircle)
        }
    }
}
