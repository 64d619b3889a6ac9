/*
 * Holds the two login panes that do not use email. QrLoginPane asks the service for a login code,
 * draws it with QrImage and polls its state until another device approves it or it expires.
 * AnonSignupPane creates an account without email, shows the returned 12-word key and then logs in
 * with it. Both panes end with tunnel.refresh() after a successful login and turn exceptions into
 * text through humanError.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Что кодирует QR входа: код, который другое устройство подтверждает при сканировании. */
fun loginQrText(code: String): String = "bag://login?code=$code"

/**
 * Вход по QR: берёт у службы код входа, показывает его QR-кодом и ждёт, пока другое устройство
 * его подтвердит; истёкший код можно заменить новым.
 */
@Composable
fun QrLoginPane(tunnel: ApiTunnelController, hint: TextStyle) {
    // Null means no code yet, and the pane shows the "getting code" line.
    var code by remember { mutableStateOf<String?>(null) }
    var expired by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping attempt changes the effect key. That cancels the running poll and starts a fresh
    // code request.
    var attempt by remember { mutableIntStateOf(0) }

    // The effect is also cancelled when the pane leaves composition, so polling stops when the
    // user switches to another mode.
    LaunchedEffect(attempt) {
        // The old code and flags are cleared first, so a retry shows the loading line rather than
        // the stale QR.
        code = null; expired = false; error = null
        try {
            val c = tunnel.api.deviceLoginStart()
            code = c
            // Any state other than approved or expired keeps the loop going at one request per 1.5
            // s. For example, a code left on screen for 60 s is polled about 40 times.
            while (true) {
                delay(1500)
                when (tunnel.api.deviceLoginState(c)) {
                    "approved" -> { tunnel.refresh(); return@LaunchedEffect }
                    "expired" -> { expired = true; return@LaunchedEffect }
                }
            }
        } catch (e: Exception) {
            // An exception from the start call or from any poll ends the loop. The only way to
            // resume is the new-code button.
            error = humanError(e.message)
        }
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val c = code
        // An error takes precedence over expiry, and both take precedence over the loading line
        // and the QR.
        when {
            error != null -> BagNotice(error!!, BagColors.danger, BagIcons.XCircle)
            expired -> Text(tr("Код истёк"), style = hint)
            c == null -> Text(tr("Получаем код…"), style = hint)
            else -> {
                QrImage(loginQrText(c))
                Spacer(Modifier.height(12.dp))
                SelectionContainer { Text(c, style = BagTypography.title) }
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("Откройте BAG на устройстве, где вы уже вошли: «Настройки» → «Подключить другое устройство» — и отсканируйте код"),
                    style = hint, textAlign = TextAlign.Center,
                )
            }
        }
        // Shown only after the effect has stopped, so attempt++ never races a live poll.
        if (expired || error != null) {
            Spacer(Modifier.height(12.dp))
            BagButton(tr("Новый код"), { attempt++ })
        }
    }
}

@Composable
private fun QrImage(text: String) {
    // Requesting a size of 0×0 makes ZXing return the natural matrix, with one cell per module and
    // its default quiet zone. The matrix is recomputed only when the text changes.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Box(Modifier.background(Color.White).padding(12.dp)) {
        Canvas(Modifier.size(200.dp)) {
            // Whole pixels per module: fractional ones leave seams that scanners trip over.
            val cell = floor(size.width / matrix.width)
            // The leftover pixels are split to centre the code. With 525 − 18·29 = 3 px left over,
            // start is 1. The same start is used for rows because the canvas is square.
            val start = floor((size.width - cell * matrix.width) / 2)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Only set modules are painted black. Unset ones show the white background of the
                // surrounding Box.
                if (matrix.get(x, y)) drawRect(Color.Black, Offset(start + x * cell, start + y * cell), Size(cell, cell))
            }
        }
    }
}

/**
 * Анонимный вход: служба создаёт аккаунт без почты и отдаёт ключ доступа из 12 слов; после того
 * как ключ сохранён, окно входит с ним.
 */
@Composable
fun AnonSignupPane(tunnel: ApiTunnelController, hint: TextStyle) {
    // Null until signupAnonymous returns. After that the pane switches from the create button to
    // the key display.
    var key by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A local twin of runAction in LoginScreen: a second tap while busy is ignored, the error is
    // cleared at the start, and busy returns to false after success or failure.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        scope.launch {
            busy = true; error = null
            try { block() } catch (e: Exception) { error = humanError(e.message) }
            busy = false
        }
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val k = key
        if (k == null) {
            Text(tr("Аккаунт без почты: войти в него можно только по ключу доступа из 12 слов."), style = hint, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // The returned key is stored in key, which swaps the pane to the "save your key" view.
            BagButton(tr("Создать ключ"), { run { key = tunnel.api.signupAnonymous() } }, Modifier.fillMaxWidth(), loading = busy)
        } else {
            SelectionContainer { Text(k, style = BagTypography.bodyStrong, textAlign = TextAlign.Center) }
            Spacer(Modifier.height(8.dp))
            Text(tr("Сохраните ключ: без него в аккаунт не войти."), style = hint, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // refresh runs only if loginWithKey returns without throwing. On failure the key stays
            // on screen and the error appears below.
            BagButton(tr("Продолжить"), { run { tunnel.loginWithKey(k); tunnel.refresh() } }, Modifier.fillMaxWidth(), loading = busy)
        }
        error?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
    }
}
