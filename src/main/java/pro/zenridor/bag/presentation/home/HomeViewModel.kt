/*
 * Drives the home screen of the tunnel client. It merges the controller's tunnel state, status and
 * server list with local busy, selection, error, rate and PQ-failure flows into one HomeUi stream.
 * A collector on status snapshots turns byte counters into up/down rates. User actions set busy
 * and run controller calls through perform, which resets and then reports errors and clears busy
 * in a finally block. onResume and onPause start and stop the controller's polling.
 */
package pro.zenridor.bag.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

class HomeViewModel(private val tunnel: ApiTunnelController) : ViewModel() {

    private val busy = MutableStateFlow(false)
    private val selection = MutableStateFlow<ServerSelection>(ServerSelection.Auto)
    private val error = MutableStateFlow<String?>(null)
    /**
     * Pair of (up, down) rates in bytes per second, derived in init.
     */
    private val rates = MutableStateFlow(0.0 to 0.0)
    private val pqFailed = MutableStateFlow(false)

    // Debounce: taps within 700ms of the previous accepted tap are ignored.
    private var lastTap = 0L

    // traffic/snapshots state

    private var lastUp = -1L
    /**
     * A value of -1 means no baseline snapshot yet, so no rate is computed.
     */
    private var lastDown = -1L
    private var lastAt = 0L

    /**
     * Combining eight flows uses the array overload, so each value is cast by its index in this
     * argument list; reordering the list breaks the casts.
     */
    val ui: StateFlow<HomeUi> = combine(
        tunnel.state, tunnel.status, tunnel.servers, busy, selection, error, rates, pqFailed
    ) { values ->
        val st = values[0] as TunnelState
        val status = values[1] as Status?
        val servers = values[2] as List<BagServer>
        val sel = values[4] as ServerSelection
        val r = values[6] as Pair<Double, Double>

        // selectedServer is null for Auto or when the chosen name is missing from the list;
        // pqFailed is set by a failed call or by a PQUnavailable tunnel error.
        HomeUi(
            state = st, status = status, busy = values[3] as Boolean,
            selection = sel,
            selectedServer = (sel as? ServerSelection.Server)?.let { s -> servers.firstOrNull { it.name == s.name } },
            error = values[5] as String?,

            loggedIn = status?.loggedIn ?: false,
            upRate = r.first, downRate = r.second,
            pqFailed = values[7] as Boolean || (st as? TunnelState.Error)?.error == BagConnectionError.PQUnavailable,
        )

    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUi())

    init {
        // speed from byte differences between consecutive status snapshots

        viewModelScope.launch {
            tunnel.status.collect { st ->
                st ?: return@collect

                val now = nowEpochMillis()

                // Example: up goes from 1000 to 3000 over 2000 ms, so dt is 2.0 and the rate is
                // 1000. A counter drop is clamped to 0, and now > lastAt avoids dividing by zero.
                if (st.connected && lastUp >= 0 && now > lastAt) {
                    val dt = (now - lastAt) / 1000.0
                    rates.value = ((st.up - lastUp) / dt).coerceAtLeast(0.0) to ((st.down - lastDown) / dt).coerceAtLeast(0.0)
                } else rates.value = 0.0 to 0.0

                // The baseline is stored even when rates were zeroed, so the next snapshot can be
                // measured.
                lastUp = st.up; lastDown = st.down; lastAt = now
            }
        }
    }

    fun onResume() = tunnel.startPolling()
    fun onPause() = tunnel.stopPolling()

    fun select(s: ServerSelection) {
        selection.value = s

        // The server is switched live only while connected; otherwise the choice waits for the
        // next connect.
        if (tunnel.state.value is TunnelState.Connected) viewModelScope.launch { perform { tunnel.selectServer(s) } }
    }

    /// Connect without the quantum path.

    fun connectWithoutPQ() {
        // Skips the request while another action is running.
        if (busy.value) return

        busy.value = true

        viewModelScope.launch { perform { tunnel.connect(selection.value, preferPQ = false) } }
    }

    /// Switch tap + debounce (timestamps in milliseconds).

    fun toggle() {
        val st = tunnel.state.value

        val now = nowEpochMillis()

        if (busy.value || st is TunnelState.Unknown) return
        // Example: accepted tap at 1000, next at 1500 gives 500 < 700, so it is dropped. Rejected
        // taps don't move lastTap.
        if (now - lastTap < 700) return

        lastTap = now
        busy.value = true

        viewModelScope.launch {
            when {

                // The state is read before launch: up, busy or waiting disconnects, and any other
                // state connects.
                st.isUp || st.isBusy || st is TunnelState.Waiting -> perform { tunnel.disconnect() }

                else -> perform { tunnel.connect(selection.value) }
            }
        }
    }

    private suspend fun perform(action: suspend () -> Result<Unit>) {
        busy.value = true; error.value = null; pqFailed.value = false

        try {

            // An ApiException with reason "pq_unavailable" raises pqFailed instead of setting an
            // error message.
            action().onFailure { t ->

                if (t is ApiException && t.reason == "pq_unavailable") pqFailed.value = true

                else error.value = humanError(t.message)
            }

        } finally {
            
            busy.value = false
        
        }
    }

    /**
     * Internal errors show their own message untranslated; all other cases pass through tr or trf.
     */
    fun errorText(e: BagConnectionError): String = when (e) {
        
        BagConnectionError.NoInternet -> tr("Нет сети")
        BagConnectionError.ServerUnavailable -> tr("Серверы не отвечают")
        BagConnectionError.AuthenticationRequired -> tr("Нужно войти")
        BagConnectionError.SubscriptionUnavailable -> tr("Список серверов недоступен")

        is BagConnectionError.OtherVpnDetected ->                                           trf("Мешает другой туннель ({name}). Выключите его — два туннеля ломают маршруты.", "name" to e.name)
        
        BagConnectionError.PermissionDenied -> tr("Без разрешения Android на туннель подключиться нельзя")
        BagConnectionError.TunnelFailed -> tr("Туннель не поднялся")
        BagConnectionError.PQUnavailable -> tr("Квантовый путь не удалось построить")
        
        is BagConnectionError.Internal -> e.message
    }
}
