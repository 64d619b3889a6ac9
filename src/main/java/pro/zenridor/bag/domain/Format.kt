package pro.zenridor.bag.domain

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

private val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
private fun format(bytes: Double, suffix: String): String {
    var v = bytes
    var i = 0
    while (i < units.size - 1 && v >= 1024.0) { v /= 1024.0; i++ }
    // Проверку «≥ 1024» делаем по округлённому значению (до десятых при
    // i >= 2, до целых иначе), иначе «1024 ГБ» не переключится на «1 ТБ».
    val check = if (i >= 2) (v * 10).roundToLong().toDouble() / 10.0 else v.roundToLong().toDouble()
    // For example, 1048575 bytes is 1023.999 КБ, which rounds to 1024, so it shows as "1 МБ".
    if (check >= 1024.0 && i < units.size - 1) { v /= 1024.0; i++ }
    // From МБ up, one decimal is kept and a trailing zero dropped: 1.5 gives "1,5" in Russian and
    // "1.5" otherwise, while 2.0 gives "2".
    val num = if (i >= 2) (v * 10).roundToLong().let { r -> if (r % 10 == 0L) (r / 10).toString() else "${r/10}${if (L10n.lang == "ru") "," else "."}${r%10}" }
             else v.roundToLong().toString()
    return "$num ${tr(units[i])}$suffix"
}

fun formatBytes(bytes: Long): String =
    format(if (bytes < 0) 0.0 else bytes.toDouble(), "")

fun formatSpeed(bytesPerSecond: Double): String {
    // NaN, infinite and negative speeds show as zero.
    val v = if (bytesPerSecond.isFinite() && bytesPerSecond > 0) bytesPerSecond else 0.0
    return format(v, tr("/с"))
}

/** Длительность сессии: "01:07" до часа, "1:02:05" с часами. */
fun elapsedText(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "$h:${two(m)}:${two(sec)}" else "${two(m)}:${two(sec)}"
}
private fun two(n: Long) = if (n < 10) "0$n" else n.toString()

private const val DAY_MS = 86_400_000L

/** Сколько полных дней осталось до [expire] (секунды Unix); null — срока нет, меньше нуля — истёк. */
fun daysLeft(expire: Long): Int? =
    if (expire <= 0) null else Math.floorDiv(expire * 1000 - nowEpochMillis(), DAY_MS).toInt()

/** «до 17.01.2027» для срока [expire] в секундах Unix. */
fun untilText(expire: Long): String = trf(
    "до {date}",
    "date" to java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
        .format(java.time.Instant.ofEpochSecond(expire).atZone(java.time.ZoneId.systemDefault())),
)
