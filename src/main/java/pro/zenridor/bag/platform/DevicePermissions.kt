package pro.zenridor.bag.platform

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import stubs.QrCamera

/** Что разрешено приложению на устройстве. */
data class Permissions(
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
    val backgroundConfirmed: Boolean,
)

/** Разрешения и возможности устройства, от которых зависит работа туннеля. */
interface DevicePermissions {
    val android: Boolean
    val weakDevice: Boolean

    /** Производитель с особыми настройками работы в фоне; пустая строка — таких нет. */
    val backgroundVendor: String

    suspend fun load(): Permissions
    suspend fun requestNotifications()
    suspend fun requestBattery()
    suspend fun confirmBackground()
    fun openAppSettings()
    fun openVpnSettings()
    fun openNotificationChannel()

    /** Установлены ли в системе корневые сертификаты НУЦ Минцифры. */
    suspend fun stateCaInstalled(): Boolean

    /** Содержимое отсканированного QR-кода; null — сканировать не стали. */
    suspend fun scanQr(): String?
}

/**
 * Компьютер: уведомления и работа в фоне не ограничены, системных экранов Android нет;
 * сертификаты ищутся в системном хранилище.
 */
class DesktopPermissions(
    private val caBundle: File = File("/etc/ssl/certs/ca-certificates.crt"),
    private val camera: () -> String? = QrCamera::scan,
) : DevicePermissions {
    override val android = false
    override val weakDevice = Runtime.getRuntime().availableProcessors() < 4
    override val backgroundVendor = ""
    private var confirmed = false

    override suspend fun load() = Permissions(notifications = true, batteryUnrestricted = true, backgroundConfirmed = confirmed)
    override suspend fun requestNotifications() {}
    override suspend fun requestBattery() {}
    override suspend fun confirmBackground() { confirmed = true }
    override fun openAppSettings() {}
    override fun openVpnSettings() {}
    override fun openNotificationChannel() {}

    override suspend fun scanQr(): String? = withContext(Dispatchers.IO) { camera() }

    override suspend fun stateCaInstalled(): Boolean {
        if (!caBundle.isFile) return false
        val certs = caBundle.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
        return certs.any { (it as X509Certificate).subjectX500Principal.name.contains("Russian Trusted") }
    }
}
