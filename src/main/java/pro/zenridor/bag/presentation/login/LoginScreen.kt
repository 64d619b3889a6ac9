/*
 * Drives the login screen as a set of modes over shared state: email entry, code entry, access-key
 * entry, the QR pane and the anonymous pane. Flags pick the visible mode, backStep and the chevron
 * undo one level at a time, and LaunchedEffect blocks handle field focus, the resend countdown and
 * auto-submit of a six-digit code. Network steps run through runAction, which shares one busy flag
 * and one error slot. A second request is therefore dropped while one is running, and the latest
 * failure appears under the form. A successful login ends with tunnel.refresh().
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource

import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.logo_wide
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * The tv flag only sets the initial mode. Afterwards every state lives in remember holders that
 * survive recomposition but not leaving the screen.
 */
@Composable
fun LoginScreen(tunnel: ApiTunnelController, tv: Boolean = false) {
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    // True after a code was requested. It swaps the email field for the code field while keeping
    // the email text.
    val codeSent = remember { mutableStateOf(false) }
    val useKey = remember { mutableStateOf(false) }
    // TV starts on the QR step.
    val useQr = remember { mutableStateOf(tv) }
    val useAnon = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Seconds until another code may be requested. Zero or less means resend is allowed.
    val retryAfter = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // One requester is shared by the email, code and key fields. Only one of them is composed at a
    // time, so it always points at the visible one.
    val focus = remember { FocusRequester() }

    // Re-runs whenever the mode changes, so the visible field gets focus. The QR and anonymous
    // panes attach no field to focus. requestFocus throws when the requester is not attached, and
    // runCatching swallows that.
    LaunchedEffect(codeSent.value, useKey.value, useQr.value, useAnon.value) {
        if (!useQr.value && !useAnon.value) {
            runCatching { focus.requestFocus() }
        }
    }
    // Each decrement changes the key, which restarts this effect, so it ticks once per second
    // until it reaches zero. For example, 60 reaches 0 after about sixty seconds.
    LaunchedEffect(retryAfter.intValue) {
        if (retryAfter.intValue > 0) {
            delay(1000); retryAfter.intValue = retryAfter.intValue - 1
        }
    }

    val emailOk = email.value.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
    // Each call builds a fresh action object from the current state holders and invokes it right
    // away.
    fun sendCode() = SendCodeAction(tunnel, email, codeSent, retryAfter, scope, busy, error)()
    fun verifyCode() = VerifyCodeAction(tunnel, email, code, scope, busy, error)()

    // Submit on its own once all six digits are entered.
    LaunchedEffect(code.value) {
        // Keyed on the code only. Typing the sixth digit starts verification, and the busy check
        // stops a second run while one is in flight. Manual submit accepts 4 or more digits.
        if (codeSent.value && code.value.trim().length == 6 && !busy.value) verifyCode()
    }

    val head = BagColors.text
    // The shared small-text style. Headings and titleHint are derived from it by copy.
    val hint = TextStyle(color = BagColors.hint, fontSize = 13.5.sp, lineHeight = 19.sp, lineBreak = LineBreak.Heading)
    val titleHint = hint.copy(color = head, fontSize = 18.sp)
    // Any open step shows the back chevron and makes BackStep route back presses into backStep.
    val stepOpen = useQr.value || useKey.value || useAnon.value || codeSent.value

    // Back goes one level at a time. From code entry it returns to the email field and keeps the
    // typed email. Otherwise it leaves the key, QR or anonymous mode. Either way the error is
    // cleared.
    fun backStep() {
        if (codeSent.value) {
            codeSent.value = false; code.value = ""
        } else {
            useQr.value = false; useKey.value = false; useAnon.value = false
        }
        error.value = null
    }

    BackStep(stepOpen) {
        backStep()
    }

    Box(Modifier.fillMaxWidth()) {
        // The constraints give maxWidth and maxHeight, which choose between the side-by-side and
        // the stacked layout.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Wide, low screens show the QR step beside the logo instead of below it.
            val tvQrSplit = useQr.value && maxWidth > maxHeight * 1.2f && maxHeight < 700.dp

            // For example, a 1280×600 dp screen in QR mode is split because 1280 > 720 and 600 <
            // 700. A 400×800 dp phone stays stacked.
            if (tvQrSplit) {
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 48.dp, vertical = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(painterResource(Res.drawable.logo_wide), null, Modifier.fillMaxWidth(0.9f), contentScale = ContentScale.FillWidth)
                        Spacer(Modifier.height(20.dp))
                        Text(tr("Вход по QR-коду"), style = titleHint, textAlign = TextAlign.Center)
                    }
                    Spacer(Modifier.width(48.dp))
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The split layout shows only the QR pane and a way back to email. The key
                        // and anonymous buttons appear only in the stacked layout.
                        QrLoginPane(tunnel, hint)
                        // Clears every alternate mode, which returns to the email step.
                        BagTextButton(tr("Войти по почте"), {
                            useQr.value = false; useKey.value = false; useAnon.value = false
                        })
                    }
                }
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(28.dp))
                    Image(
                        painterResource(Res.drawable.logo_wide), null,
                        Modifier.fillMaxWidth(0.82f).widthIn(max = 420.dp),
                        contentScale = ContentScale.FillWidth,
                    )
                    Spacer(Modifier.height(22.dp))
                    // The header follows the same precedence as the body below, so the title
                    // always matches the visible pane.
                    Text(
                        when {
                            useAnon.value -> tr("Анонимный вход — ключ доступа")
                            useQr.value -> tr("Вход по QR-коду")
                            useKey.value -> tr("Вход по ключу доступа из 12 слов")
                            // The email is trimmed here, as in send and verify, so the header
                            // shows the address the code was sent to.
                            codeSent.value -> trf("Код отправлен на {email}", "email" to email.value.trim())
                            else -> tr("Введите почту — пришлём код. Аккаунта нет — создадим, есть бесплатный тариф")
                        },
                        textAlign = TextAlign.Center, style = hint,
                    )
                    Spacer(Modifier.height(22.dp))

                    // The order sets precedence if several flags are true: anonymous, then QR,
                    // then key, then the email/code steps.
                    when {
                        useAnon.value -> {
                            AnonSignupPane(tunnel, hint)
                        }

                        useQr.value -> {
                            QrLoginPane(tunnel, hint)
                        }

                        useKey.value -> {
                            // Multi-line so that 12 words fit without horizontal scrolling. The
                            // field is attached to focus, so entering key mode focuses it.
                            BagField(
                                key.value,
                                { key.value = it },
                                Modifier.fillMaxWidth().focusRequester(focus),
                                tr("Ключ доступа: 12 слов"),
                                singleLine = false,
                                minLines = 2,
                                maxLines = 3,
                            )
                            Spacer(Modifier.height(12.dp))
                            BagButton(
                                tr("Войти по ключу"),
                                {
                                    runAction(scope, busy, error) {
                                        // The key is trimmed before login, and refresh runs only
                                        // if loginWithKey did not throw.
                                        tunnel.loginWithKey(key.value.trim())
                                        tunnel.refresh()
                                    }
                                },
                                enabled = key.value.isNotBlank(),
                                loading = busy.value,
                            )
                        }

                        !codeSent.value -> {
                            BagField(
                                email.value,
                                { email.value = it.filterNot(Char::isWhitespace).lowercase() },
                                Modifier.fillMaxWidth().focusRequester(focus),
                                tr("Почта"),
                                "name@example.com",
                                leadingIcon = { BagIcon(BagIcons.Mail) },
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrect = false,
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Go,
                                ),
                                keyboardActions = KeyboardActions(onGo = {
                                    if (emailOk && !busy.value) sendCode()
                                }),
                            )
                            Spacer(Modifier.height(12.dp))
                            // The IME Go action above repeats the emailOk and busy checks, because
                            // it fires regardless of this button's enabled state.
                            BagButton(
                                tr("Получить код"),
                                ::sendCode,
                                enabled = emailOk,
                                loading = busy.value,
                            )
                        }

                        else -> {
                            // Only digits are kept, and at most six. For example, pasting "12
                            // 34-5678" leaves "123456", which also triggers auto-submit.
                            BagField(
                                code.value,
                                { code.value = it.filter(Char::isDigit).take(6) },
                                Modifier.fillMaxWidth().focusRequester(focus),
                                tr("Код из письма"),
                                "······",
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(onDone = {
                                    if (code.value.trim().length >= 4 && !busy.value) verifyCode()
                                }),
                                textStyle = TextStyle(
                                    color = head,
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 10.sp
                                ),
                                glowFocus = true,
                            )
                            Spacer(Modifier.height(12.dp))
                            // Enabled at four digits, which is lower than the six the auto-submit
                            // waits for.
                            BagButton(
                                tr("Войти"),
                                ::verifyCode,
                                enabled = code.value.trim().length >= 4,
                                loading = busy.value,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                tr("Код действует 5 минут. Не пришёл — проверьте «Спам»."),
                                textAlign = TextAlign.Center,
                                style = hint
                            )
                            Spacer(Modifier.height(4.dp))
                            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                // The label turns into a countdown while retryAfter is positive.
                                // The button stays disabled until it reaches zero and nothing is
                                // busy.
                                BagTextButton(
                                    if (retryAfter.intValue > 0) trf("Выслать снова через {t}", "t" to run {
                                        // Shown as minutes and zero-padded seconds. For example,
                                        // 75 becomes "1:15" and 60 becomes "1:00".
                                        val m = retryAfter.intValue / 60; val s = retryAfter.intValue % 60
                                        "$m:${s.toString().padStart(2, '0')}"
                                    }) else tr("Выслать код снова"),
                                    ResendCodeAction(tunnel, email, codeSent, retryAfter, scope, busy, error),
                                    enabled = !busy.value && retryAfter.intValue <= 0,
                                )
                                BagTextButton(tr("Другая почта"), {
                                    // Returns to the email field but keeps the previously typed
                                    // address for editing.
                                    codeSent.value = false; code.value = ""
                                })
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // The alternate-mode buttons show only on the email, code and key steps. Each
                    // one clears codeSent, so returning lands on the email field.
                    if (!useQr.value && !useAnon.value) {
                        BagTextButton(
                            if (useKey.value) tr("Войти по коду на почту") else tr("У меня есть ключ доступа"),
                            { useKey.value = !useKey.value; codeSent.value = false }
                        )
                        // codeSent is cleared so that backing out of QR does not reopen a stale
                        // code step.
                        BagTextButton(tr("Войти по QR-коду"), { useQr.value = true; codeSent.value = false })
                        BagTextButton(
                            tr("Анонимно, без почты — ключ доступа"),
                            { useAnon.value = true; codeSent.value = false }
                        )
                    } else {
                        // Clearing all three flags always leads back to the email step, because
                        // every way into these modes already cleared codeSent.
                        BagTextButton(tr("Войти по почте"), {
                            useQr.value = false; useKey.value = false; useAnon.value = false
                        })
                    }

                    // Shows the last failure from runAction. Starting another action or stepping
                    // back clears it.
                    error.value?.let {
                        // The notice sits below the mode buttons, so it stays visible in every
                        // stacked mode.
                        Spacer(Modifier.height(14.dp)); BagNotice(
                        it,
                        BagColors.danger,
                        BagIcons.XCircle
                    )
                    }
                    Spacer(Modifier.height(18.dp))
                    Text(
                        tr("Продолжая, вы соглашаетесь с условиями использования и политикой конфиденциальности"),
                        textAlign = TextAlign.Center,
                        style = hint.copy(fontSize = 11.5.sp)
                    )
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        ComposableSingletonsLoginScreenKt.legalLinks(this)
                    }
                }
            }
        }
        // Drawn after BoxWithConstraints inside the outer Box, so the chevron overlays the
        // top-start corner of both layouts.
        if (stepOpen) {
            Box(Modifier.align(Alignment.TopStart).padding(4.dp)) {
                BagIconButton(BagIcons.ChevronLeft, { backStep() }, 24.dp)
            }
        }
    }
}

/**
 * A thin wrapper so runAction's catch reads as one call.
 */
private fun friendly(msg: String): String = humanError(msg)

/**
 * Runs block on scope with busy set for its duration and the previous error cleared first. A call
 * made while busy is already true is dropped. Any Throwable from block ends up as a readable
 * message in error, and busy is reset to false after a failure as well as a success.
 */
private fun runAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    if (busy.value) return
    scope.launch {
        busy.value = true; error.value = null
        try {
            block()
        } catch (e: Throwable) {
            // A null exception message is passed to humanError as an empty string.
            error.value = friendly(e.message.orEmpty())
        }
        busy.value = false
    }
}

/**
 * Requests a code for the trimmed email. codeSent turns true only if requestCode returned, so a
 * failure leaves the email step open with the error shown.
 */
internal fun send(
    tunnel: ApiTunnelController,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    retryAfter: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) =
    runAction(scope, busy, error) {
        // requestCode returns the number of seconds to wait before another request. It feeds the
        // resend countdown below.
        val wait = tunnel.requestCode(email.value.trim())
        codeSent.value = true
        // A wait of zero or less from requestCode falls back to a 60 second countdown.
        retryAfter.intValue = if (wait > 0) wait else 60
    }

/**
 * Verifies the trimmed email and code. refresh runs only if verifyCode did not throw, so a wrong
 * code leaves the code step open.
 */
internal fun verify(
    tunnel: ApiTunnelController,
    email: MutableState<String>,
    code: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) =
    runAction(scope, busy, error) {
        tunnel.verifyCode(email.value.trim(), code.value.trim())
        tunnel.refresh()
    }
