/*
 * Holds one snapshot of connection, account, subscription, update and traffic data that
 * kotlinx.serialization can decode. Every field has a default, so a payload that leaves out any
 * key still builds a Status. Two getters derive extra connection states from the raw fields.
 */
package pro.zenridor.bag.data.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * The getters have no backing fields, so they are never serialized. transitional is true only for
 * the six listed state strings. waiting needs both resuming true and state exactly "offline". For
 * example, "offline" with resuming false gives false. killSwitchWanted is the only boolean that
 * defaults to true.
 */
@Serializable
@Immutable
data class Status(
    val connected: Boolean = false,
    val whitelist: Boolean = false,
    val email: String = "",
    val emailKnown: Boolean = false,
    val whitelistMode: Boolean = false,
    val loggedIn: Boolean = false,
    val killSwitch: Boolean = false,
    val killSwitchWanted: Boolean = true,
    val postQuantum: Boolean = false,
    val pqMode: Boolean = false,
    val profile: String = "",
    val protocol: String = "",
    val transport: String = "",
    val since: String = "",
    val device: String = "",
    val error: String = "",
    val version: String = "",
    val telemetry: Boolean = false,
    val network: String = "",
    val conflict: String = "",
    val state: String = "",
    val reason: String = "",
    val detail: String = "",
    val resuming: Boolean = false,
    val subscription: Subscription? = null,
    val update: UpdateInfo? = null,
    val game: GameStatus? = null,
    val stateCa: List<String> = emptyList(),
    /** Текущий HWID устройства. */
    val hwid: String = "",
    val crashed: Boolean = false,
    val up: Long = 0L,
    val down: Long = 0L,
    val lanAddr: String = "",
) {
    /** Промежуточное состояние подключения. */
    val transitional: Boolean
        get() = state in setOf("preparing", "racing", "connecting", "verifying", "switching", "recovering")

    /** Ожидание сети: подключение возобновится, как только сеть появится. */
    val waiting: Boolean
        get() = resuming && state == "offline"
}
