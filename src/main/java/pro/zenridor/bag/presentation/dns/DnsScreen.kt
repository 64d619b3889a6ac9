/*
 * DnsScreen loads the settings once per value of a retry counter and shows LoadingOrError until a
 * tunnel section is present. After that it draws a group of blocker switches and a group of
 * resolver choices from those settings. Every tap goes through save, which applies a change
 * function to the stored tunnel, sends it as a SettingsUpdate and recomposes from the reply.
 * Blocker categories are bits of one dnsBlock mask. Choosing the "custom" resolver disables every
 * blocker row and opens a text field for addresses.
 */
package pro.zenridor.bag.presentation.dns

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.tunnel.ApiTunnelController

// Настройки DNS: DNS-сервер внутри туннеля + блокировщики внутри него же.
@Composable
fun DnsScreen(tunnel: ApiTunnelController) {
    // Null until the first load succeeds; everything below the early return is derived from this
    // value.
    var settings by remember { mutableStateOf<Settings?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val saving = remember { Mutex() }
    // Each increment restarts the LaunchedEffect below, which is how the retry callback reloads.
    var loadAttempt by remember { mutableStateOf(0) }

    LaunchedEffect(loadAttempt) {
        // The old message is cleared first so a retry shows loading rather than the previous
        // failure.
        error = null
        try {
            settings = tunnel.api.settings()
        } catch (e: Throwable) {
            error = humanError(e.message)
        }
    }

    val t = settings?.tunnel
    if (t == null) {
        // The early return skips the rest of the composition until t exists, so every row below
        // can read t directly.
        LoadingOrError(error) { loadAttempt += 1 }
        return
    }
    // When true, every blocker row is disabled and the hint under the blockers changes.
    val custom = t.dns == "custom"

    // The server's reply replaces settings, so the screen redraws from what was actually stored.
    // On failure the previous settings stay and only the error is shown.
    // One save at a time, each [change] made to what the one before stored, so a quick second tap
    // keeps the first.
    fun save(change: (Tunnel) -> Tunnel): Job =
        scope.launch {
            saving.lock()
            try {
                // The change function runs inside the lock and reads settings at that moment, so
                // it starts from the previous save's reply rather than the state captured when the
                // row was tapped.
                settings = tunnel.api.updateSettings(SettingsUpdate(tunnel = change(settings!!.tunnel)))
            } catch (e: Throwable) {
                error = humanError(e.message)
            } finally {
                // Unlocking in finally keeps a failed request from blocking later saves.
                saving.unlock()
            }
        }

    // Example: with dnsBlock 5 (1 or 4), setBit(2, true) stores 7, and setBit(4, false) stores 5
    // and not 4, which is 1.
    fun setBit(bit: Int, on: Boolean): Job =
        save { it.copy(dnsBlock = if (on) it.dnsBlock or bit else it.dnsBlock and bit.inv()) }

    // The first value of each pair is compared with t.dns to place the checkmark and is what save
    // stores.
    val resolvers: List<Pair<String, String>> = listOf(
        "cloudflare" to "Cloudflare 1.1.1.1",
        "google" to "Google 8.8.8.8",
        "quad9" to "Quad9 9.9.9.9",
        "adguard" to tr("AdGuard — без рекламы"),
        "system" to tr("Системный — как в сети"),
        "custom" to tr("Свой DNS-сервер"),
    )
    // Keyed on the stored value, so the text resets when a save reply changes dnsCustom.
    var customText by remember(t.dnsCustom) { mutableStateOf(t.dnsCustom) }
    var askCustom by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Nothing in the save path clears this message; only a new load attempt resets it.
        error?.let { err ->
            BagNotice(err, BagColors.danger, BagIcons.XCircle)
            Spacer(Modifier.height(12.dp))
        }

        Text(
            tr("Запросы идут внутри туннеля — провайдер их не видит."),
            modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp),
            style = BagTypography.hint,
        )

        // DNS-блокировщики — отдельная группа. «Все» включает/выключает все разом.
        val blockRows: List<Pair<Int, String>> = listOf(
            1 to tr("Реклама"),
            2 to tr("Трекеры"),
            4 to tr("Вредоносное и фишинг"),
            8 to tr("Азартные игры"),
            16 to tr("Для взрослых"),
            32 to tr("Соцсети"),
        )
        // 63 is 1+2+4+8+16+32, so "All" is on only when all six bits are set. With dnsBlock 7 it
        // shows off, and turning it on stores 63, while turning it off stores 0.
        val allItem: @Composable () -> Unit = {
            BagRow(
                title = tr("Все"),
                subtitle = null,
                trailing = { BagSwitch(t.dnsBlock == 63, enabled = !custom) { save { s -> s.copy(dnsBlock = if (it) 63 else 0) } } },
                onClick = toggleOf(t.dnsBlock == 63, enabled = !custom) {
                    save { s -> s.copy(dnsBlock = if (it) 63 else 0) }
                },
                enabled = !custom,
            )
        }
        // Each row tests only its own bit, so dnsBlock 5 shows the first and third categories on.
        val blockItems: List<@Composable () -> Unit> = blockRows.map { (bit, title) ->
            (@Composable {
                BagRow(
                    title = title,
                    subtitle = null,
                    trailing = { BagSwitch(t.dnsBlock and bit != 0, enabled = !custom) { setBit(bit, it) } },
                    onClick = toggleOf(t.dnsBlock and bit != 0, enabled = !custom) { setBit(bit, it) },
                    enabled = !custom,
                )
            } as @Composable () -> Unit)
        }
        // The "All" row comes first, followed by the six category rows in their listed order.
        BagGroup(header = tr("DNS-БЛОКИРОВЩИКИ"), items = listOf(allItem) + blockItems)

        Text(
            if (custom) {
                tr("Блокировщики не работают вместе со своим DNS-сервером.")
            } else {
                tr("Устройство не будет соединяться с доменами из списков выбранных категорий. Работает на серверах BAG; на остальных — обычный DNS. Некоторые сайты и приложения могут работать хуже.")
            },
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 16.dp),
            style = BagTypography.hint,
        )

        // Выбор DNS-сервера, через который резолвятся домены в туннеле.
        val resolverItems = resolvers.map { (id, title) ->
            (@Composable {
                BagRow(
                    title = title,
                    subtitle = when {
                        // The custom row shows its stored addresses only while custom is active
                        // and the list is non-empty.
                        id == "custom" && custom && t.dnsCustom.isNotEmpty() -> t.dnsCustom
                        // Every other resolver row gets this note whenever any blocker bit is set
                        // and the resolver is not custom.
                        t.dnsBlock != 0 && !custom && id != "custom" -> tr("если на сервере нет блокировщиков")
                        else -> null
                    },
                    trailing = {
                        if (t.dns == id) {
                            // Because t.dns holds one id, at most one row shows the checkmark.
                            BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand)
                        }
                    },
                    // Своё значение — через поле ниже: выбор «custom» открывает ввод.
                    onClick = {
                        if (id == "custom") {
                            // The custom row saves nothing by itself; it only opens the field
                            // below.
                            askCustom = true
                        } else {
                            save { it.copy(dns = id) }
                        }
                    },
                )
            } as @Composable () -> Unit)
        }
        BagGroup(header = tr("DNS-СЕРВЕР"), items = resolverItems)

        // Своё значение — строкой.
        if (askCustom || (custom && t.dnsCustom.isEmpty())) {
            // The field also appears when custom is stored with an empty address list, so that
            // state always shows an input.
            Spacer(Modifier.height(12.dp))
            BagField(
                value = customText,
                onValueChange = { customText = it },
                modifier = Modifier.fillMaxWidth(),
                label = tr("Адреса через запятую"),
                placeholder = "1.1.1.1, 9.9.9.9",
            )
            Spacer(Modifier.height(8.dp))
            BagButton(
                tr("Сохранить"),
                {
                    // The field closes before the request completes; it reappears only if the
                    // stored custom value comes back empty.
                    askCustom = false
                    // Because the button is enabled only for non-blank text, this path never
                    // submits an empty list.
                    save { it.copy(dns = "custom", dnsCustom = customText.trim()) }
                },
                enabled = customText.isNotBlank(),
            )
        }
    }
}
