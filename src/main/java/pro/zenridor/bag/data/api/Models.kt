package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Подписка аккаунта. [expire] — конец срока в секундах Unix, 0 — бессрочная; [total] 0 — безлимит. */
@Serializable
data class Subscription(
    val id: String = "",
    val name: String = "",
    val title: String = "",
    val avatar: String = "",
    val avatarEmoji: String = "",
    val expire: Long = 0L,
    val used: Long = 0L,
    val total: Long = 0L,
)

/** Доступное обновление службы. */
@Serializable
class UpdateInfo

/** Игровой режим в статусе службы. */
@Serializable
data class GameStatus(val enabled: Boolean = false)

/** Включить или выключить игровой режим. */
@Serializable
data class GamesUpdate(val enabled: Boolean)

/** Бесплатный тариф: активен ли, до когда (секунды Unix) и сколько трафика даёт. */
@Serializable
data class FreePlan(val active: Boolean = false, val expire: Long = 0L, val total: Long = 0L)

/** Уведомление службы; [time] — секунды Unix, [url] — что открыть по нажатию. */
@Serializable
data class Notice(
    val id: String,
    val title: String,
    val body: String = "",
    val url: String = "",
    val time: Long = 0L,
    val read: Boolean = false,
)
