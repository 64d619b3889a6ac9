/*
 * Keeps window settings in a Java `Properties` file, each value in Compose state so the UI
 * recomposes on change. The file is read once, in the constructor. Each `choose*` call updates one
 * value and then `save` rewrites the whole file synchronously on the calling thread.
 * `chooseLanguage` and a full reset also call `L10n.choose`, so the new language applies at once.
 * `prefsDir` picks the folder in this order: system property, then environment variable, then
 * `~/.bag`.
 */
package pro.zenridor.bag.prefs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Properties
import pro.zenridor.bag.l10n.L10n

/** Тема оформления окна. */
enum class UiTheme { Dark, Emerald, Midnight }

/**
 * Настройки окна (не службы): хранятся в файле в папке пользователя — `~/.bag/ui.properties`,
 * папку меняет свойство `bag.prefs` или переменная `BAG_PREFS`. Значения наблюдаемы из Compose.
 */
class UiPrefs(private val file: File = File(prefsDir(), "ui.properties")) {
    /** Файла ещё не было: окно запущено впервые. */
    val firstRun: Boolean = !file.exists()
    /**
     * `firstRun` is computed before this read and before any save, so it keeps describing the
     * launch even after the file is written. A missing file leaves `saved` empty, and every
     * setting takes its default.
     */
    private val saved = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /**
     * An unknown stored name makes `valueOf` throw; `runCatching` turns that into null, so the
     * theme falls back to Dark instead of crashing at startup.
     */
    private var themeState by mutableStateOf(saved.getProperty("theme")?.let { runCatching { UiTheme.valueOf(it) }.getOrNull() } ?: UiTheme.Dark)
    /**
     * Unlike the other settings, the theme saves inside its setter, so plain assignment persists
     * it.
     */
    var theme: UiTheme
        get() = themeState
        set(t) { themeState = t; save() }
    /**
     * Only the exact lowercase string "true" turns this on; "TRUE" or any other text reads as off.
     */
    var advanced by mutableStateOf(saved.getProperty("advanced") == "true")
        private set
    /**
     * The id is stored unchecked; `appIconById` maps an unknown id to the default icon.
     */
    var appIcon by mutableStateOf(saved.getProperty("appIcon") ?: "default")
        private set
    var gameOverlay by mutableStateOf(saved.getProperty("gameOverlay") == "true")
        private set
    /**
     * An empty value means "follow the system"; `L10n.choose` resolves it to Russian or English.
     */
    var language by mutableStateOf(saved.getProperty("language") ?: "")
        private set
    /** null — пользователь не выбирал сам. */
    var lite by mutableStateOf(saved.getProperty("lite")?.toBoolean())
        private set
    /**
     * Matrix defaults to on when the key is missing.
     */
    var matrix by mutableStateOf(saved.getProperty("matrix")?.toBoolean() ?: true)
        private set
    /**
     * A non-numeric value falls back to 1f; no range is enforced here.
     */
    var scale by mutableStateOf(saved.getProperty("scale")?.toFloatOrNull() ?: 1f)
        private set

    fun chooseAdvanced(on: Boolean) { advanced = on; save() }
    fun chooseAppIcon(id: String) { appIcon = id; save() }
    fun chooseGameOverlay(on: Boolean) { gameOverlay = on; save() }
    /**
     * Language is saved as the raw tag, empty included, before `L10n.choose` resolves it for the
     * running window.
     */
    fun chooseLanguage(tag: String) { language = tag; save(); L10n.choose(tag) }
    fun chooseLite(on: Boolean) { lite = on; save() }
    fun chooseMatrix(on: Boolean) { matrix = on; save() }
    fun chooseScale(s: Float) { scale = s; save() }

    /** Всё как после установки. */
    fun resetAll() = reset(keepLook = false)

    /** Сброс; с [keepLook] тема, масштаб, иконка и язык остаются. */
    fun reset(keepLook: Boolean) {
        // The theme is reset through `themeState` so the theme setter does not write the file a
        // second time before the single `save` below.
        if (!keepLook) { themeState = UiTheme.Dark; scale = 1f; appIcon = "default"; language = ""; L10n.choose(language) }
        // `lite = null` restores the "user has not chosen" state, so on the next load the key is
        // absent.
        advanced = false; gameOverlay = false; lite = null; matrix = true
        save()
    }

    fun save() {
        val p = Properties()
        // The file is rebuilt from the current state, not from `saved`, so any key not written
        // here disappears from the file on the next save.
        p["theme"] = theme.name; p["advanced"] = advanced.toString(); p["appIcon"] = appIcon
        p["gameOverlay"] = gameOverlay.toString(); p["language"] = language; p["matrix"] = matrix.toString()
        p["scale"] = scale.toString()
        // `lite` is written only when it is non-null; leaving the key out is how null survives a
        // restart.
        lite?.let { p["lite"] = it.toString() }
        // This creates the folder on the first save; a null parent means the file path has no
        // folder part.
        file.parentFile?.mkdirs()
        file.outputStream().use { p.store(it, "BAG window") }
    }
}

/**
 * Example: with `-Dbag.prefs=/tmp/p` the file is `/tmp/p/ui.properties` even if `BAG_PREFS` is
 * set.
 */
fun prefsDir(): File =
    File(System.getProperty("bag.prefs") ?: System.getenv("BAG_PREFS") ?: File(System.getProperty("user.home"), ".bag").path)
