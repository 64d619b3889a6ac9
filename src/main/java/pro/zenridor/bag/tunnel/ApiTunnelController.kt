package pro.zenridor.bag.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiResult
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

/** Туннель через API службы: статус, список серверов и действия; состояние берётся у службы. */
class ApiTunnelController(val api: BagApi) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var polling: Job? = null

    private val _status = MutableStateFlow<Status?>(null)
    private val _state = MutableStateFlow<TunnelState>(TunnelState.Unknown)
    private val _servers = MutableStateFlow<List<BagServer>>(emptyList())
    private val _failure = MutableStateFlow<String?>(null)

    val status: StateFlow<Status?> = _status
    val state: StateFlow<TunnelState> = _state
    val servers: StateFlow<List<BagServer>> = _servers
    /** Почему служба не ответила на последний опрос; null, пока отвечает. */
    val failure: StateFlow<String?> = _failure

    /** Опрашивает службу раз в секунду, пока не вызван [stopPolling]. */
    fun startPolling() {
        if (polling?.isActive == true) return
        polling = scope.launch {
            if (_servers.value.isEmpty()) runCatching { reloadServers() }
            while (isActive) {
                // Служба не ответила — статус неизвестен, пока она не вернётся.
                runCatching { refresh() }.onFailure { _status.value = null; _state.value = TunnelState.Unknown; _failure.value = it.message }
                delay(1000)
            }
        }
    }

    fun stopPolling() {
        polling?.cancel()
        polling = null
    }

    suspend fun refresh() {
        val st = api.status()
        _status.value = st
        _state.value = stateOf(st)
        _failure.value = null
    }

    suspend fun reloadServers() {
        _servers.value = api.servers()
    }

    suspend fun connect(selection: ServerSelection, preferPQ: Boolean = true): Result<Unit> = act {
        api.connect(selection.serverName(), preferPQ)
    }

    suspend fun disconnect(): Result<Unit> = act { api.disconnect() }

    suspend fun selectServer(selection: ServerSelection): Result<Unit> = act { api.selectServer(selection.serverName()) }

    suspend fun requestCode(email: String): Int = api.requestCode(email)

    suspend fun verifyCode(email: String, code: String) = api.verifyCode(email, code)

    suspend fun loginWithKey(key: String) = api.loginWithKey(key)

    suspend fun logout() {
        api.logout()
        refresh()
    }

    suspend fun deleteAccount() {
        api.deleteAccount()
        refresh()
    }

    /** Настройки службы — как после установки; вход остаётся, свои подключения — по [deleteOwnProfiles]. */
    suspend fun settingsClear(deleteOwnProfiles: Boolean) = api.reset(deleteOwnProfiles)

    suspend fun loadSettings(): ApiResult<Settings> =
        runCatching { api.settings() }.fold({ ApiResult.Ok(it) }, { ApiResult.Failure(it) })

    /** Версия службы, как её показывают внизу настроек. */
    val versionLabel: String
        get() = "BAG · " + (status.value?.version?.ifEmpty { null } ?: "—")

    private suspend fun act(block: suspend () -> Unit): Result<Unit> = runCatching {
        block()
        refresh()
    }

    private fun ServerSelection.serverName(): String? = (this as? ServerSelection.Server)?.name

    private fun stateOf(st: Status): TunnelState = when {
        st.connected -> TunnelState.Connected
        st.waiting -> TunnelState.Waiting
        st.transitional -> TunnelState.Connecting
        st.state == "error" -> TunnelState.Error(errorOf(st))
        else -> TunnelState.Disconnected
    }

    private fun errorOf(st: Status): BagConnectionError = when (st.reason) {
        "no_internet" -> BagConnectionError.NoInternet
        "servers_unavailable" -> BagConnectionError.ServerUnavailable
        "auth_required" -> BagConnectionError.AuthenticationRequired
        "subscription_unavailable" -> BagConnectionError.SubscriptionUnavailable
        "other_vpn" -> BagConnectionError.OtherVpnDetected(st.conflict)
        "permission_denied" -> BagConnectionError.PermissionDenied
        "tunnel_failed" -> BagConnectionError.TunnelFailed
        "pq_unavailable" -> BagConnectionError.PQUnavailable
        else -> BagConnectionError.Internal(st.error)
    }
}
