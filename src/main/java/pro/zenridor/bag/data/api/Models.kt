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

/** Настройки туннеля; пустой [method] — протокол выбирается сам, [awgPort] 0 — порт из конфига. */
@Serializable
data class Tunnel(
    val method: String = "",
    val dns: String = "cloudflare",
    val dnsCustom: String = "",
    val dnsBlock: Int = 0,
    val multihop: String = "",
    val pq: Boolean = true,
    val awgPort: Int = 0,
    val ipMode: String = "auto",
    val merge: Boolean = false,
    val mux: Boolean = true,
    val dpi: String = "off",
    val fragPackets: String = "tlshello",
    val fragLength: String = "100-200",
    val fragInterval: String = "10-20",
    val noise: Boolean = false,
    val gameMode: Boolean = false,
)

/** Прокси для устройств локальной сети. */
@Serializable
data class LanProxy(val enabled: Boolean = false, val port: Int = 1080)

/** Настройки, которые хранит служба. */
@Serializable
data class Settings(
    val autoConnect: Boolean = false,
    val autoSelectFastest: Boolean = true,
    val killSwitch: Boolean = true,
    val lanAllowed: Boolean = false,
    val hideNotification: Boolean = false,
    val lanProxy: LanProxy = LanProxy(),
    val tunnel: Tunnel = Tunnel(),
)

/** Частичное изменение настроек: служба меняет только заданные поля. */
@Serializable
data class SettingsUpdate(
    val autoConnect: Boolean? = null,
    val autoSelectFastest: Boolean? = null,
    val killSwitch: Boolean? = null,
    val lanAllowed: Boolean? = null,
    val hideNotification: Boolean? = null,
    val tunnel: Tunnel? = null,
)

/** Рекомендации BAG для этой сети; [userSet] — поля, которые пользователь менял сам. */
@Serializable
data class PolicyInfo(
    val note: String = "",
    val routing: String = "",
    val tunnelMethod: String = "",
    val ipMode: String = "",
    val dpi: String = "off",
    val dpiFragStrength: String? = null,
    val dpiFragPackets: String = "",
    val dpiSplitMode: String? = null,
    val dpiSplitSite: String? = null,
    val blockBypass: Boolean = false,
    val blockQuic: Boolean = false,
    val allowLan: Boolean = false,
    val domains: List<String> = emptyList(),
    val cidrs: List<String> = emptyList(),
    val userSet: List<String> = emptyList(),
)

/** Сайты мимо туннеля. */
@Serializable
data class Split(val domains: List<String> = emptyList())

/** Приложение этого устройства; [direct] — идёт мимо туннеля. */
@Serializable
data class AppInfo(
    val id: String,
    val name: String,
    val kind: String = "",
    val note: String = "",
    val running: Boolean = false,
    val direct: Boolean = false,
)

/** Список приложений и подключён ли туннель. */
@Serializable
data class AppsReply(val apps: List<AppInfo> = emptyList(), val active: Boolean = false)

/** Устройство, которое ждёт входа по коду; [expiresIn] — секунды до конца срока кода. */
@Serializable
data class DeviceLoginInfo(val code: String, val device: String = "", val hwid: String = "", val expiresIn: Long = 0L)
