package pro.zenridor.bag.data.api

import java.io.IOException
import java.util.Base64
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.platform.openUrl

/** Отказ службы: [reason] — машинный код причины, message — текст службы. */
class ApiException(val reason: String, message: String) : Exception(message)

/** Результат вызова без исключения. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Failure(val error: Throwable) : ApiResult<Nothing>()
}

fun describeFailure(r: ApiResult.Failure): String = humanError(r.error.message)

/** Адрес службы BAG: системное свойство `bag.service` или переменная `BAG_SERVICE`. */
fun serviceAddress(): String =
    System.getProperty("bag.service") ?: System.getenv("BAG_SERVICE") ?: "http://127.0.0.1:7766"

/**
 * HTTP/JSON-клиент службы BAG. Окно открывает у службы свою сессию и шлёт её токен в каждом
 * запросе; ответ не из 2xx становится [ApiException].
 */
class BagApi(private val base: String = serviceAddress()) {
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    @Volatile private var token: String? = null

    private suspend fun call(method: String, path: String, body: JsonElement? = null): JsonElement =
        withContext(Dispatchers.IO) {
            val t = token ?: send("POST", "/session", null, null).jsonObject.getValue("token").jsonPrimitive.content
                .also { token = it }
            send(method, path, body, t)
        }

    private fun send(method: String, path: String, body: JsonElement?, token: String?): JsonElement {
        val req = HttpRequest.newBuilder(URI(base + path)).timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val res = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (first: IOException) {
            // A kept-alive connection that the service closed meanwhile fails at once; a fresh one
            // tells whether the service is really gone.
            try {
                http.send(req, HttpResponse.BodyHandlers.ofString())
            } catch (e: IOException) {
                throw ApiException("unreachable", "Служба BAG не отвечает (unreachable: ${e.message ?: e.javaClass.simpleName})")
            }
        }
        val text = res.body().ifEmpty { "null" }
        if (res.statusCode() !in 200..299) {
            val err = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            throw ApiException(
                err?.get("reason")?.jsonPrimitive?.content ?: "http_${res.statusCode()}",
                err?.get("message")?.jsonPrimitive?.content ?: text,
            )
        }
        return json.parseToJsonElement(text)
    }

    private suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())) = call("POST", path, body)

    suspend fun status(): Status = json.decodeFromJsonElement(Status.serializer(), call("GET", "/status"))

    suspend fun servers(): List<BagServer> =
        json.decodeFromJsonElement(ListSerializer(BagServer.serializer()), call("GET", "/servers"))

    /** Подключиться к серверу [server] (null — автоматически); [pq] — только квантово-устойчивые пути. */
    suspend fun connect(server: String?, pq: Boolean) {
        post("/connect", buildJsonObject { put("server", server); put("pq", pq) })
    }

    suspend fun disconnect() {
        post("/disconnect")
    }

    suspend fun selectServer(server: String?) {
        post("/select", buildJsonObject { put("server", server) })
    }

    /** Просит код на почту; ответ — через сколько секунд можно просить снова. */
    suspend fun requestCode(email: String): Int =
        post("/login/code", buildJsonObject { put("email", email) }).jsonObject.getValue("retryAfter").jsonPrimitive.int

    suspend fun verifyCode(email: String, code: String) {
        post("/login/verify", buildJsonObject { put("email", email); put("code", code) })
    }

    suspend fun loginWithKey(key: String) {
        post("/login/key", buildJsonObject { put("key", key) })
    }

    /** Создаёт анонимный аккаунт; ответ — его ключ доступа из 12 слов. */
    suspend fun signupAnonymous(): String = post("/login/anonymous").jsonObject.getValue("key").jsonPrimitive.content

    /** Код входа для QR: пока его не подтвердит другое устройство, он ждёт. */
    suspend fun deviceLoginStart(): String = post("/login/device").jsonObject.getValue("code").jsonPrimitive.content

    /** Состояние кода входа: "pending", "approved" или "expired". */
    suspend fun deviceLoginState(code: String): String =
        post("/login/device/state", buildJsonObject { put("code", code) }).jsonObject.getValue("state").jsonPrimitive.content

    /** Какое устройство ждёт входа по коду [code]. */
    suspend fun deviceLoginInfo(code: String): DeviceLoginInfo =
        json.decodeFromJsonElement(DeviceLoginInfo.serializer(), post("/login/device/info", buildJsonObject { put("code", code) }))

    /** Впустить устройство с кодом [code] в этот аккаунт. */
    suspend fun approveDeviceLogin(code: String) {
        post("/login/device/approve", buildJsonObject { put("code", code) })
    }

    suspend fun logout() {
        post("/logout")
    }

    suspend fun activateFree(): FreePlan = json.decodeFromJsonElement(FreePlan.serializer(), post("/free/activate"))

    suspend fun updateGames(update: GamesUpdate) {
        post("/games", json.encodeToJsonElement(GamesUpdate.serializer(), update).jsonObject)
    }

    /** Открывает личный кабинет в браузере по разовой ссылке от службы. */
    suspend fun openCabinet() {
        openUrl(post("/cabinet").jsonObject.getValue("url").jsonPrimitive.content)
    }

    suspend fun notices(): List<Notice> = json.decodeFromJsonElement(ListSerializer(Notice.serializer()), call("GET", "/notices"))

    suspend fun readNotice(id: String) {
        post("/notices/read", buildJsonObject { put("id", id) })
    }

    suspend fun settings(): Settings = json.decodeFromJsonElement(Settings.serializer(), call("GET", "/settings"))

    /** Меняет заданные поля; ответ — настройки, какими их сохранила служба. */
    suspend fun updateSettings(update: SettingsUpdate): Settings = json.decodeFromJsonElement(
        Settings.serializer(),
        post("/settings", json.encodeToJsonElement(SettingsUpdate.serializer(), update).jsonObject),
    )

    suspend fun split(): Split = json.decodeFromJsonElement(Split.serializer(), call("GET", "/split"))

    suspend fun policy(): PolicyInfo = json.decodeFromJsonElement(PolicyInfo.serializer(), call("GET", "/policy"))

    /** Возвращает рекомендованные настройки; ответ — политика после сброса. */
    suspend fun resetPolicy(): PolicyInfo = json.decodeFromJsonElement(PolicyInfo.serializer(), post("/policy/reset"))

    /** Сброс настроек службы; [deleteOwnProfiles] — удалить и свои подключения. */
    suspend fun reset(deleteOwnProfiles: Boolean) {
        post("/reset", buildJsonObject { put("deleteOwnProfiles", deleteOwnProfiles) })
    }

    suspend fun setTelemetry(enabled: Boolean) {
        post("/telemetry", buildJsonObject { put("enabled", enabled) })
    }

    suspend fun deleteAccount() {
        post("/account/delete")
    }

    /** Приложения устройства: быстрый ответ, а с [full] — и какие из них запущены. */
    suspend fun apps(full: Boolean = false): AppsReply =
        json.decodeFromJsonElement(AppsReply.serializer(), call("GET", if (full) "/apps?full=true" else "/apps"))

    /** Весь набор приложений мимо туннеля; ответ — список, каким его сохранила служба. */
    suspend fun setApps(direct: List<String>): AppsReply = json.decodeFromJsonElement(
        AppsReply.serializer(),
        post("/apps", buildJsonObject { put("direct", JsonArray(direct.map(::JsonPrimitive))) }),
    )

    /** Значок приложения (PNG) или null, если его нет. */
    suspend fun appIcon(id: String): ByteArray? =
        (post("/apps/icon", buildJsonObject { put("id", id) }).jsonObject["png"] as? JsonPrimitive)
            ?.contentOrNull?.let { Base64.getDecoder().decode(it) }

    /** Весь список сайтов мимо туннеля; ответ — список, каким его сохранила служба. */
    suspend fun setSplit(split: Split): Split = json.decodeFromJsonElement(
        Split.serializer(),
        post("/split", json.encodeToJsonElement(Split.serializer(), split).jsonObject),
    )

    /** Байты по ссылке (например, аватар); null — их нет. */
    suspend fun fetchBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val res = http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(15)).build(), HttpResponse.BodyHandlers.ofByteArray())
        res.body().takeIf { res.statusCode() == 200 && it.isNotEmpty() }
    }
}
