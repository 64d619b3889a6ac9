/*
 * Lists the window icon variants, resolves a stored id to one of them and keeps the current choice
 * in Compose state. Because `windowIcon` is backed by `mutableStateOf`, any composable that reads
 * it recomposes when `applyAppIcon` assigns a new choice. Unknown ids never fail: they fall back
 * to the first entry.
 */
package pro.zenridor.bag.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.compose.resources.DrawableResource
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.icon_blue
import pro.zenridor.bag.res.icon_calc
import pro.zenridor.bag.res.icon_clock
import pro.zenridor.bag.res.icon_default
import pro.zenridor.bag.res.icon_light
import pro.zenridor.bag.res.icon_mono
import pro.zenridor.bag.res.icon_neon
import pro.zenridor.bag.res.icon_notes
import pro.zenridor.bag.res.icon_outline
import pro.zenridor.bag.res.icon_purple
import pro.zenridor.bag.res.icon_weather

/** Вариант значка приложения; [title] — ключ перевода. */
class AppIconChoice(val id: String, val title: String, val drawable: DrawableResource)

/**
 * The order matters: the first entry is both the fallback of `appIconById` and the starting value
 * of `windowIcon`, so "default" must stay at the head of the list.
 */
val appIconChoices: List<AppIconChoice> = listOf(
    AppIconChoice("default", "Стандартная", Res.drawable.icon_default),
    AppIconChoice("light", "Светлая", Res.drawable.icon_light),
    AppIconChoice("calc", "Калькулятор", Res.drawable.icon_calc),
    AppIconChoice("mono", "Монохромная", Res.drawable.icon_mono),
    AppIconChoice("purple", "Фиолетовая", Res.drawable.icon_purple),
    AppIconChoice("neon", "Неон", Res.drawable.icon_neon),
    AppIconChoice("outline", "Контур", Res.drawable.icon_outline),
    AppIconChoice("weather", "Погода", Res.drawable.icon_weather),
    AppIconChoice("blue", "Синяя", Res.drawable.icon_blue),
    AppIconChoice("notes", "Заметки", Res.drawable.icon_notes),
    AppIconChoice("clock", "Часы", Res.drawable.icon_clock),
)

/** Неизвестный id даёт стандартный значок. */
fun appIconById(id: String): AppIconChoice = appIconChoices.firstOrNull { it.id == id } ?: appIconChoices.first()

/** На компьютере значок окна меняется сразу. */
const val appIconSupported = true

/** Значок, который сейчас у окна. */
var windowIcon: AppIconChoice by mutableStateOf(appIconChoices.first())

/** Ставит значок окну; ответ — пояснение для пользователя, пустое, когда пояснять нечего. */
fun applyAppIcon(c: AppIconChoice): String {
    // Assigning the state-backed property is the whole effect here; readers of `windowIcon` pick
    // up the new icon on their next recomposition.
    windowIcon = c
    // On the desktop the change needs no explanation, so the user-facing message is always empty.
    return ""
}
