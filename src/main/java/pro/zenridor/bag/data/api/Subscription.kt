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
class GameStatus
