package pro.zenridor.bag.domain

import kotlinx.serialization.Serializable

/** Состояние туннеля для экрана, выведенное из статуса службы. */
sealed class TunnelState {
    /** Служба ещё не ответила. */
    data object Unknown : TunnelState()
    data object Disconnected : TunnelState()
    data object Connecting : TunnelState()
    data object Connected : TunnelState()

    /** Ждём сеть: подключение возобновится само. */
    data object Waiting : TunnelState()
    data class Error(val error: BagConnectionError) : TunnelState()

    val isUp: Boolean get() = this is Connected
    val isBusy: Boolean get() = this is Connecting
}

/** Почему не удалось подключиться. */
sealed class BagConnectionError {
    data object NoInternet : BagConnectionError()
    data object ServerUnavailable : BagConnectionError()
    data object AuthenticationRequired : BagConnectionError()
    data object SubscriptionUnavailable : BagConnectionError()
    data class OtherVpnDetected(val name: String) : BagConnectionError()
    data object PermissionDenied : BagConnectionError()
    data object TunnelFailed : BagConnectionError()
    data object PQUnavailable : BagConnectionError()
    data class Internal(val message: String) : BagConnectionError()
}

/** Выбор сервера: автоматически или по имени. */
sealed class ServerSelection {
    data object Auto : ServerSelection()
    data class Server(val name: String) : ServerSelection()
}

/** Сервер из списка службы. */
@Serializable
data class BagServer(
    val name: String,
    val country: String = "",
    val protocol: String = "",
    val transport: String = "",
    val pq: Boolean = false,
)

fun nowEpochMillis(): Long = System.currentTimeMillis()
