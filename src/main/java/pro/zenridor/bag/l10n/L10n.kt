package pro.zenridor.bag.l10n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Язык интерфейса. Ключи переводов — русские тексты: для русского и для языка без перевода
 * ключ возвращается как есть.
 */
object L10n {
    /** Текущий язык ("ru", "en"); чтение в композиции подписывает на смену языка. */
    var lang: String by mutableStateOf("ru")

    /** Выбор языка: тег (пустой — как в системе) и название (ключ перевода). */
    val choices: List<Pair<String, String>> = listOf(
        "" to "Как в системе",
        "ru" to "Русский",
        "en" to "English",
    )

    internal val tables: Map<String, Map<String, String>> = mapOf("en" to load("en"))

    /** Язык по выбору пользователя: "ru", "en" или пустой — как в системе (русский или английский). */
    fun choose(tag: String) {
        lang = tag.ifEmpty { if (Locale.getDefault().language == "ru") "ru" else "en" }
    }

    /** Таблица перевода из ресурса `l10n/<lang>.tsv`: русский текст, табуляция, перевод. */
    private fun load(lang: String): Map<String, String> =
        L10n::class.java.getResourceAsStream("/l10n/$lang.tsv")!!.bufferedReader().readLines()
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .associate { it.substringBefore('\t') to it.substringAfter('\t') }
}

fun tr(key: String): String = L10n.tables[L10n.lang]?.get(key) ?: key

/** Перевод с подстановкой: `{name}` в тексте заменяется значением пары "name" to value. */
fun trf(key: String, vararg args: Pair<String, Any?>): String =
    args.fold(tr(key)) { s, (name, value) -> s.replace("{$name}", value.toString()) }

/**
 * Число со словом в нужной форме: plural(3, "день", "дня", "дней") даёт "3 дня" по правилам
 * русского языка; в английском одна форма у единицы, другая у остальных. Формы переводятся через tr.
 */
fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = n % 10
    val m100 = n % 100
    val form = when {
        L10n.lang != "ru" -> if (n == 1) one else many
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && m100 !in 12..14 -> few
        else -> many
    }
    return "$n ${tr(form)}"
}
