package pro.zenridor.bag.platform

import java.awt.Desktop
import java.net.URI

/** Открывает ссылку в системном браузере; если браузера нет, пишет об этом в stderr. */
fun openUrl(url: String) {
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        runCatching { desktop.browse(URI(url)) }.onSuccess { return }
    }
    System.err.println("Нет браузера, чтобы открыть $url")
}
