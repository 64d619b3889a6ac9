/*
 * Stand-in for the BAG service: the local program that runs the tunnel, with sign-in and billing
 * behind it. Not the real service: one process on loopback with in-memory state that answers every
 * call the window's BagApi makes. Sign-in codes are printed on its console instead of being
 * mailed; a connection moves through the service's states and its byte counters grow while it is
 * up; billing is unpaid (no plan until the free plan is activated). A device is the address its
 * windows reach the service at (127.0.0.1 and localhost are two devices): its sign-in, settings and
 * connection outlive the windows, and each window run gets a fresh token for it.
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.BagServiceKt
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refusal: HTTP status, machine reason and the service's text. */
class Refusal(val code: Int, val reason: String, message: String) : Exception(message)

class Account(val id: String, var email: String, val key: String) {
    /** Plan end in Unix seconds; null while the account has no plan. */
    var planUntil: Long? = null
    var used = 0L
    var freeUsed = false
    val notices = mutableListOf<JsonObject>()
    var cabinetLinks = 0
}

class Server(val name: String, val country: String, val protocol: String, val transport: String, val pq: Boolean)

/** One device, known by the address its windows reach the service at: its account, settings and connection. */
class Device(val hwid: String) {
    var account: Account? = null
    var state = "disconnected"
    var server: Server? = null
    var postQuantum = false
    var since = 0L
    var up = 0L
    var down = 0L
    var countedAt = 0L
    var generation = 0
    var telemetry = false
    /** Whether the last reset was told to delete the device's own connections too. */
    var ownProfilesDeleted = false
    /** What the window stored, as it sent it. */
    var settings: JsonObject = BagService.DEFAULT_SETTINGS
    val split = mutableListOf<String>()
    val directApps = mutableSetOf<String>()
    var gameMode: Boolean
        get() = tunnel()["gameMode"]?.jsonPrimitive?.boolean ?: false
        set(v) { setTunnel(JsonObject(tunnel() + ("gameMode" to JsonPrimitive(v)))) }

    fun tunnel(): JsonObject = settings["tunnel"] as JsonObject
    fun pqMode(): Boolean = tunnel()["pq"]?.jsonPrimitive?.boolean ?: true
    fun setTunnel(t: JsonObject) { settings = JsonObject(settings + ("tunnel" to t)) }
}

class DeviceCode(val code: String, val device: Device, val expiresAt: Long) {
    var approvedBy: Account? = null
}

/** One application of this machine, from its desktop entry. */
class App(val id: String, val name: String, val kind: String, val note: String, val exec: String, val icon: String)

/**
 * [appDirs]: where this machine's desktop entries lie (the XDG application folders unless told
 * otherwise).
 */
class BagService(port: Int = 0, private val appDirs: List<File> = defaultAppDirs()) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "bag-service-timer").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    /** Devices by the address (the `Host` header) their windows use. */
    val devices = ConcurrentHashMap<String, Device>()
    /** The device of each token handed to a window. */
    val tokens = ConcurrentHashMap<String, Device>()
    val accounts = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    val deviceCodes = ConcurrentHashMap<String, DeviceCode>()

    val servers = listOf(
        Server("Нидерланды", "NL", "AmneziaWG", "UDP", pq = true),
        Server("Германия", "DE", "VLESS", "Reality", pq = true),
        Server("Финляндия", "FI", "WireGuard", "UDP", pq = false),
        Server("Турция", "TR", "VLESS", "gRPC", pq = false),
    )

    /** The last sign-in code sent to each address, as the console shows it. */
    val lastCodes = ConcurrentHashMap<String, String>()

    val port: Int get() = http.address.port

    private val routes: Map<String, (Device, JsonObject) -> JsonElement> = mapOf(
        "GET /status" to { s, _ -> status(s) },
        "GET /servers" to { _, _ -> JsonArray(servers.map(::serverJson)) },
        "POST /connect" to { s, b -> connect(s, b.str("server"), b["pq"]?.jsonPrimitive?.boolean ?: true); ok() },
        "POST /disconnect" to { s, _ -> disconnect(s); ok() },
        "POST /select" to { s, b -> select(s, b.str("server")); ok() },
        "POST /login/code" to { _, b -> sendCode(b.str("email").orEmpty()) },
        "POST /login/verify" to { s, b -> verify(s, b.str("email").orEmpty(), b.str("code").orEmpty()); ok() },
        "POST /login/key" to { s, b -> s.account = accountByKey(b.str("key").orEmpty()); ok() },
        "POST /login/anonymous" to { _, _ -> buildJsonObject { put("key", newAccount("").key) } },
        "POST /login/device" to { s, _ -> newDeviceCode(s) },
        "POST /login/device/info" to { _, b -> deviceCodeInfo(waitingCode(b.str("code").orEmpty())) },
        "POST /login/device/approve" to { s, b -> waitingCode(b.str("code").orEmpty()).approvedBy = account(s); ok() },
        "POST /login/device/state" to { s, b -> buildJsonObject { put("state", deviceCodeState(s, b.str("code").orEmpty())) } },
        "POST /logout" to { s, _ -> disconnect(s); s.account = null; ok() },
        "POST /free/activate" to { s, _ -> activateFree(account(s)) },
        "POST /games" to { s, b -> account(s); s.gameMode = b["enabled"]!!.jsonPrimitive.boolean; ok() },
        "POST /cabinet" to { s, _ -> cabinet(account(s)) },
        "GET /settings" to { s, _ -> s.settings },
        "POST /settings" to { s, b -> updateSettings(s, b); s.settings },
        "GET /apps" to { s, _ -> appsReply(s, full = false) },
        "GET /apps?full=true" to { s, _ -> appsReply(s, full = true) },
        "POST /apps" to { s, b -> s.directApps.clear(); (b["direct"] as JsonArray).mapTo(s.directApps) { it.jsonPrimitive.content }; appsReply(s, full = true) },
        "POST /apps/icon" to { _, b -> buildJsonObject { put("png", appIcon(b.str("id").orEmpty())) } },
        "POST /split" to { s, b -> setSplit(s, (b["domains"] as JsonArray).map { it.jsonPrimitive.content }) },
        "GET /split" to { s, _ -> buildJsonObject { put("domains", JsonArray(s.split.map(::JsonPrimitive))) } },
        "GET /policy" to { s, _ -> policy(s) },
        "POST /policy/reset" to { s, _ -> s.setTunnel(JsonObject(s.tunnel() + RECOMMENDED)); policy(s) },
        "POST /reset" to { s, b ->
            s.settings = DEFAULT_SETTINGS; s.split.clear(); s.directApps.clear()
            s.ownProfilesDeleted = b["deleteOwnProfiles"]?.jsonPrimitive?.boolean ?: false
            println("[BAG service] settings reset; own connections deleted: ${s.ownProfilesDeleted}")
            ok()
        },
        "POST /telemetry" to { s, b -> s.telemetry = b["enabled"]!!.jsonPrimitive.boolean; ok() },
        "POST /account/delete" to { s, _ -> deleteAccount(account(s)); ok() },
        "GET /notices" to { s, _ -> JsonArray(account(s).notices.reversed()) },
        "POST /notices/read" to { s, b -> readNotice(account(s), b.str("id").orEmpty()); ok() },
    )

    fun start(): BagService {
        http.createContext("/") { ex -> handle(ex) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "bag-service").apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        timer.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val obj = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text) as JsonObject
            val path = ex.requestURI.path + (ex.requestURI.query?.let { "?$it" } ?: "")
            if (ex.requestMethod == "POST" && path == "/session") {
                val device = devices.computeIfAbsent(ex.requestHeaders.getFirst("Host").orEmpty()) { Device(UUID.randomUUID().toString().take(8)) }
                val token = UUID.randomUUID().toString()
                tokens[token] = device
                200 to buildJsonObject { put("token", token) }
            } else {
                val route = routes["${ex.requestMethod} $path"] ?: throw Refusal(404, "not_found", "нет такого вызова: $path")
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val device = token?.let { tokens[it] } ?: throw Refusal(401, "token_required", "нужен токен")
                synchronized(device) { 200 to route(device, obj) }
            }
        } catch (e: Refusal) {
            e.code to buildJsonObject { put("reason", e.reason); put("message", e.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("reason", "bad_request"); put("message", e.toString()) }
        }
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(): JsonElement = buildJsonObject { put("ok", true) }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun now() = System.currentTimeMillis()

    private fun serverJson(v: Server) = buildJsonObject {
        put("name", v.name); put("country", v.country); put("protocol", v.protocol)
        put("transport", v.transport); put("pq", v.pq)
    }

    // ---- Connection ----

    private fun account(s: Device): Account = s.account ?: throw Refusal(401, "auth_required", "Нужно войти")

    private fun connect(s: Device, name: String?, pq: Boolean) {
        val acc = account(s)
        if ((acc.planUntil ?: 0) * 1000 < now()) {
            throw Refusal(402, "subscription_unavailable", "Нет подписки: активируйте бесплатный тариф или продлите на сайте")
        }
        val wantPq = pq && s.pqMode()
        val server = pick(name, wantPq)
        s.server = server
        s.postQuantum = wantPq
        move(s, listOf("preparing", "connecting", "verifying", "connected"))
    }

    private fun pick(name: String?, pq: Boolean): Server {
        val server = if (name == null) servers.first { !pq || it.pq }
        else servers.firstOrNull { it.name == name } ?: throw Refusal(404, "unknown_server", "Нет сервера $name")
        if (pq && !server.pq) throw Refusal(409, "pq_unavailable", "У сервера ${server.name} нет квантово-устойчивого пути")
        return server
    }

    private fun select(s: Device, name: String?) {
        if (s.state != "connected") {
            s.server = name?.let { n -> servers.firstOrNull { it.name == n } }
            return
        }
        s.server = pick(name, s.postQuantum)
        move(s, listOf("switching", "connected"))
    }

    /** Walks the device through [states], one step each 400 ms, unless something else moves it. */
    private fun move(s: Device, states: List<String>) {
        val gen = ++s.generation
        s.state = states.first()
        states.drop(1).forEachIndexed { i, st ->
            timer.schedule({
                synchronized(s) {
                    if (s.generation != gen) return@synchronized
                    s.state = st
                    if (st == "connected") { s.since = now(); s.countedAt = now() }
                }
            }, 400L * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    private fun disconnect(s: Device) {
        s.generation++
        s.state = "disconnected"
    }

    /** Bytes flow while connected: each read adds what the elapsed time carried. */
    private fun count(s: Device) {
        if (s.state != "connected") return
        val t = now()
        val dt = (t - s.countedAt).coerceAtLeast(0)
        s.countedAt = t
        val up = dt * (20 + random.nextInt(40))
        val down = dt * (100 + random.nextInt(700))
        s.up += up; s.down += down
        s.account?.let { it.used += up + down }
    }

    private fun status(s: Device): JsonElement {
        count(s)
        val acc = s.account
        val connected = s.state == "connected"
        return buildJsonObject {
            put("connected", connected)
            put("state", s.state)
            put("loggedIn", acc != null)
            put("email", acc?.email.orEmpty())
            put("emailKnown", acc != null)
            put("since", if (connected) s.since.toString() else "")
            put("profile", if (connected) s.server?.name.orEmpty() else "")
            put("protocol", if (connected) s.server?.protocol.orEmpty() else "")
            put("transport", if (connected) s.server?.transport.orEmpty() else "")
            put("postQuantum", connected && s.postQuantum)
            put("pqMode", s.pqMode())
            put("hwid", s.hwid)
            put("device", DEVICE_NAME)
            put("telemetry", s.telemetry)
            put("killSwitch", s.settings["killSwitch"]?.jsonPrimitive?.boolean ?: true)
            put("version", VERSION)
            put("up", s.up)
            put("down", s.down)
            put("subscription", acc?.let(::subscription) ?: JsonNull)
            put("game", if (acc != null) buildJsonObject { put("enabled", s.gameMode) } else JsonNull)
        }
    }

    private fun subscription(a: Account): JsonElement {
        val until = a.planUntil ?: return JsonNull
        return buildJsonObject {
            put("id", a.id); put("title", "Бесплатный"); put("expire", until)
            put("used", a.used); put("total", FREE_BYTES)
        }
    }

    // ---- Settings ----

    /** Fields the window sends replace the stored ones; a null field is left as it is. */
    private fun updateSettings(s: Device, b: JsonObject) {
        s.settings = JsonObject(s.settings + b.filterValues { it !is JsonNull })
    }

    /** The recommendation for this network; userSet lists the recommended fields the user changed. */
    private fun policy(s: Device): JsonElement {
        val t = s.tunnel()
        return buildJsonObject {
            put("note", "BAG подобрал настройки для вашей сети")
            put("routing", "default")
            put("tunnelMethod", RECOMMENDED.getValue("method"))
            put("ipMode", RECOMMENDED.getValue("ipMode"))
            put("dpi", RECOMMENDED.getValue("dpi"))
            put("dpiFragPackets", RECOMMENDED.getValue("fragPackets"))
            put("allowLan", s.settings["lanAllowed"]!!.jsonPrimitive.boolean)
            put("blockQuic", false)
            put("blockBypass", true)
            put("domains", JsonArray(s.split.map(::JsonPrimitive)))
            put("userSet", JsonArray(RECOMMENDED.filter { (k, v) -> t[k] != v }.keys.map(::JsonPrimitive)))
        }
    }

    // ---- Apps and sites around the tunnel ----

    /** This machine's applications, from the desktop entries in [appDirs]. */
    private fun apps(): List<App> = appDirs.flatMap { it.listFiles { f -> f.name.endsWith(".desktop") }.orEmpty().toList() }
        .mapNotNull { f ->
            val e = f.readLines().takeWhile { !it.startsWith("[") || it == "[Desktop Entry]" }
                .mapNotNull { l -> l.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
            if (e["NoDisplay"] == "true" || e["Type"] != "Application") return@mapNotNull null
            val cats = e["Categories"].orEmpty().split(";")
            val kind = when {
                cats.any { it == "InstantMessaging" || it == "Chat" } -> "messenger"
                cats.any { it == "WebBrowser" } -> "browser"
                cats.any { it == "Finance" } -> "trading"
                cats.any { it == "Game" } -> "game"
                cats.any { it == "Development" } -> "dev"
                cats.any { it == "AudioVideo" || it == "Audio" || it == "Video" } -> "media"
                else -> "other"
            }
            App(f.name.removeSuffix(".desktop"), e["Name"] ?: return@mapNotNull null, kind, e["GenericName"].orEmpty(),
                e["Exec"].orEmpty().substringBefore(' ').substringAfterLast('/'), e["Icon"].orEmpty())
        }.distinctBy { it.id }.sortedBy { it.name.lowercase() }

    /** Programs running now, by the names the kernel keeps for them. */
    private fun running(): Set<String> = File("/proc").listFiles().orEmpty()
        .mapNotNull { runCatching { File(it, "comm").readText().trim() }.getOrNull() }.toSet()

    private fun appsReply(s: Device, full: Boolean): JsonElement {
        val now = if (full) running() else emptySet()
        return buildJsonObject {
            put("active", s.state == "connected")
            put("apps", JsonArray(apps().map { a ->
                buildJsonObject {
                    put("id", a.id); put("name", a.name); put("kind", a.kind); put("note", a.note)
                    put("running", a.exec.isNotEmpty() && a.exec.take(15) in now); put("direct", a.id in s.directApps)
                }
            }))
        }
    }

    private fun appIcon(id: String): String? {
        val icon = apps().firstOrNull { it.id == id }?.icon?.takeIf { it.isNotEmpty() } ?: return null
        val file = if (icon.startsWith("/")) File(icon) else listOf(
            "/usr/share/icons/hicolor/48x48/apps/$icon.png", "/usr/share/icons/hicolor/64x64/apps/$icon.png",
            "/usr/share/icons/hicolor/32x32/apps/$icon.png", "/usr/share/pixmaps/$icon.png",
        ).map(::File).firstOrNull { it.isFile }
        return file?.takeIf { it.isFile && it.name.endsWith(".png") }?.let { Base64.getEncoder().encodeToString(it.readBytes()) }
    }

    /** A site is a domain name, an IPv4 address or an IPv4 network. */
    private fun setSplit(s: Device, entries: List<String>): JsonElement {
        val clean = entries.map { it.trim().lowercase() }
        clean.forEach { e ->
            if (e.isEmpty()) throw Refusal(400, "empty_site", "Впишите сайт: пустую строку не добавить")
            if (!e.matches(SITE)) throw Refusal(400, "bad_site", "«$e» не похоже на адрес сайта")
        }
        s.split.clear(); s.split.addAll(clean.distinct())
        return buildJsonObject { put("domains", JsonArray(s.split.map(::JsonPrimitive))) }
    }

    // ---- Account ----

    private fun deleteAccount(a: Account) {
        accounts.remove(a.id)
        devices.values.filter { it.account === a }.forEach { disconnect(it); it.account = null }
    }

    /** Billing is not here: the only plan an account can get is the free one, once. */
    private fun activateFree(a: Account): JsonElement {
        if (a.freeUsed) throw Refusal(409, "free_used", "Бесплатный тариф уже был активирован на этом аккаунте")
        a.freeUsed = true
        val until = now() / 1000 + FREE_DAYS * 86400
        a.planUntil = until
        notice(a, "Бесплатный тариф активирован", "$FREE_DAYS дней и ${FREE_BYTES / (1024 * 1024 * 1024)} ГБ трафика", "")
        return buildJsonObject { put("active", true); put("expire", until); put("total", FREE_BYTES) }
    }

    private fun cabinet(a: Account): JsonElement {
        a.cabinetLinks++
        return buildJsonObject { put("url", "https://cabinet.example/login?account=${a.id}&once=${UUID.randomUUID()}") }
    }

    private fun notice(a: Account, title: String, body: String, url: String) {
        a.notices += buildJsonObject {
            put("id", (a.notices.size + 1).toString()); put("title", title); put("body", body)
            put("url", url); put("time", now() / 1000); put("read", false)
        }
    }

    private fun readNotice(a: Account, id: String) {
        val i = a.notices.indexOfFirst { it["id"]?.jsonPrimitive?.content == id }
        if (i < 0) throw Refusal(404, "unknown_notice", "Нет такого уведомления")
        a.notices[i] = JsonObject(a.notices[i] + ("read" to JsonPrimitive(true)))
    }

    // ---- Sign-in ----

    private fun sendCode(email: String): JsonElement {
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) throw Refusal(400, "bad_email", "Неверный адрес почты")
        val last = codes[email]
        if (last != null && now() - (last.second - CODE_TTL) < RESEND_MS) {
            throw Refusal(429, "rate_limited", "Превышен лимит запросов: новый код можно запросить через минуту")
        }
        val code = (100000 + random.nextInt(900000)).toString()
        codes[email] = code to now() + CODE_TTL
        lastCodes[email] = code
        println("[BAG service] sign-in code for $email: $code")
        return buildJsonObject { put("retryAfter", RESEND_MS / 1000) }
    }

    private fun verify(s: Device, email: String, code: String) {
        val sent = codes[email]
        if (sent == null || sent.second < now()) throw Refusal(400, "code_expired", "Код устарел — запросите новый")
        if (sent.first != code) throw Refusal(400, "bad_code", "Неверный код")
        codes.remove(email)
        s.account = accounts.values.firstOrNull { it.email == email } ?: newAccount(email)
    }

    private fun newAccount(email: String): Account {
        val key = List(12) { WORDS[random.nextInt(WORDS.size)] }.joinToString(" ")
        val a = Account((100000 + random.nextInt(900000)).toString(), email, key)
        accounts[a.id] = a
        notice(a, "Добро пожаловать в BAG", "Бесплатный тариф — на главном экране", "")
        return a
    }

    private fun accountByKey(key: String): Account {
        val words = key.trim().lowercase().split(Regex("\\s+"))
        if (words.size != 12) throw Refusal(400, "bad_key", "Ключ доступа — это 12 слов")
        return accounts.values.firstOrNull { it.key == words.joinToString(" ") } ?: throw Refusal(400, "bad_key", "Неверный ключ доступа")
    }

    private fun newDeviceCode(s: Device): JsonElement {
        val code = List(8) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        deviceCodes[code] = DeviceCode(code, s, now() + CODE_TTL)
        return buildJsonObject { put("code", code); put("expiresIn", CODE_TTL / 1000) }
    }

    /** A code another device shows and still waits with: not approved, not expired. */
    private fun waitingCode(code: String): DeviceCode =
        deviceCodes[code]?.takeIf { it.approvedBy == null && it.expiresAt >= now() }
            ?: throw Refusal(404, "unknown_code", "Код входа не найден или устарел — обновите его на том устройстве")

    private fun deviceCodeInfo(dc: DeviceCode): JsonElement = buildJsonObject {
        put("code", dc.code); put("device", DEVICE_NAME); put("hwid", dc.device.hwid)
        put("expiresIn", (dc.expiresAt - now()) / 1000)
    }

    private fun deviceCodeState(s: Device, code: String): String {
        val dc = deviceCodes[code]?.takeIf { it.device === s } ?: throw Refusal(404, "unknown_code", "Нет такого кода входа")
        val by = dc.approvedBy
        return when {
            by != null -> { s.account = by; deviceCodes.remove(code); "approved" }
            dc.expiresAt < now() -> "expired"
            else -> "pending"
        }
    }

    companion object {
        const val VERSION = "2.4.0"
        const val CODE_TTL = 5 * 60_000L
        const val RESEND_MS = 60_000L
        const val FREE_BYTES = 10L * 1024 * 1024 * 1024
        const val FREE_DAYS = 30
        val SITE = Regex("^(([a-z0-9-]+\\.)+[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?)$")
        val DEVICE_NAME: String = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrDefault("")

        /** The tunnel fields BAG recommends, with their recommended values. */
        val RECOMMENDED = mapOf(
            "method" to JsonPrimitive(""), "ipMode" to JsonPrimitive("auto"),
            "dpi" to JsonPrimitive("off"), "fragPackets" to JsonPrimitive("tlshello"),
        )
        val DEFAULT_SETTINGS = buildJsonObject {
            put("autoConnect", false); put("autoSelectFastest", true); put("killSwitch", true)
            put("lanAllowed", false); put("hideNotification", false)
            put("lanProxy", buildJsonObject { put("enabled", false); put("port", 1080) })
            put("tunnel", buildJsonObject {
                RECOMMENDED.forEach { (k, v) -> put(k, v) }
                put("dns", "cloudflare"); put("dnsCustom", ""); put("dnsBlock", 0); put("multihop", "")
                put("pq", true); put("awgPort", 0); put("merge", false); put("mux", true)
                put("fragLength", "100-200"); put("fragInterval", "10-20"); put("noise", false); put("gameMode", false)
            })
        }
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val WORDS = ("amber arrow badge basin birch blaze bloom brick cable candle cedar chalk cliff cloud coral crane " +
            "delta dune eagle ember fable falcon fern flint forest frost glade grain harbor hazel heron honey " +
            "island ivory jade kettle lantern lemon linen lotus maple marble meadow mint nectar noble oasis olive " +
            "orbit pearl pepper pine planet quartz raven reef river saffron sage shadow silver spruce stone tide").split(" ")
    }
}

fun defaultAppDirs(): List<File> =
    (System.getenv("XDG_DATA_DIRS") ?: "/usr/local/share:/usr/share").split(":").map { File(it, "applications") } +
        File(System.getProperty("user.home"), ".local/share/applications")

/** Port of the service: from `bag.service` / `BAG_SERVICE` (as the window reads it), else 7766. */
fun main() {
    val address = System.getProperty("bag.service") ?: System.getenv("BAG_SERVICE") ?: "http://127.0.0.1:7766"
    val service = BagService(URI(address).port).start()
    println("[BAG service] stand-in listening on http://127.0.0.1:${service.port}")
}
