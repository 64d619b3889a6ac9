/*
 * Checks helpers that need no service. These cover error texts chosen from raw messages, byte and
 * speed formatting, elapsed time, Russian plural forms, placeholder filling, and decoding Status
 * from JSON that has missing and unknown fields. L10n.lang is global, so the After method sets
 * Russian back after every test.
 */
package pro.zenridor.bag

import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.elapsedText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatSpeed
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.isDeviceLimit
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.trf

class DomainTest {
    @After fun russian() { L10n.lang = "ru" }

    @Test fun humanErrorNarrowRulesWinOverBroadOnes() {
        // Each pair shows a narrower rule winning: a 503 gets the service-unavailable text,
        // "rate_limited" the too-many-attempts text, and a looser "Rate Limit" a different one.
        assertEquals("Сервис временно недоступен. Попробуйте позже.", humanError("Сервер временно недоступен: код 503"))
        assertEquals("Не удаётся установить связь. Проверьте подключение к интернету.", humanError("dial tcp: Connection Refused"))
        assertEquals("Слишком много попыток подряд. Подождите минуту и попробуйте снова.", humanError("rate_limited: limit"))
        assertEquals("Слишком часто. Подождите минуту и попробуйте снова", humanError("Rate Limit hit"))
        assertEquals("Служба ответила непонятно — обновите BAG: окно и служба разных версий", humanError("Unexpected JSON token at offset 3"))
    }

    @Test fun humanErrorNullUnknownAndDeviceLimit() {
        // Null gives the generic text; an unknown message passes through unchanged.
        assertEquals("Что-то пошло не так", humanError(null))
        assertEquals("Сервер ушёл на обед", humanError("Сервер ушёл на обед"))
        // isDeviceLimit is checked on humanError's output, not on the raw code, and is false for
        // null.
        assertTrue(isDeviceLimit(humanError("device_limit")))
        assertFalse(isDeviceLimit(null))
        assertFalse(isDeviceLimit(humanError("device_revoked")))
    }

    @Test fun bytesRoundUpToTheNextUnit() {
        // 1048575 is 1 MiB minus one byte and shows as "1 МБ", not "1024 КБ"; beyond ТБ there is
        // no larger unit, so 1024 ТБ stays as is; negatives show 0.
        assertEquals("1023 Б", formatBytes(1023))
        assertEquals("1 МБ", formatBytes(1048575))
        assertEquals("1 ТБ", formatBytes(1024L * 1024 * 1024 * 1024 - 1))
        assertEquals("1024 ТБ", formatBytes(1024L * 1024 * 1024 * 1024 * 1024))
        assertEquals("0 Б", formatBytes(-5))
    }

    @Test fun decimalMarkFollowsTheLanguage() {
        // 1536 KiB shows as 1,5 МБ with a comma in Russian; a whole 2048 KiB shows no decimal
        // part.
        assertEquals("1,5 МБ", formatBytes(1536L * 1024))
        assertEquals("2 МБ", formatBytes(2048L * 1024))
        L10n.lang = "en"
        assertTrue(formatBytes(1536L * 1024).startsWith("1.5 "))
    }

    @Test fun speedsThatAreNotPositiveShowZero() {
        // A negative speed and an infinite one both show zero.
        assertEquals("0 Б/с", formatSpeed(-10.0))
        assertEquals("0 Б/с", formatSpeed(Double.POSITIVE_INFINITY))
        assertEquals("2 КБ/с", formatSpeed(2048.0))
    }

    @Test fun elapsedAddsHoursOnlyFromAnHour() {
        // 67 000 ms is 1 min 7 s, giving "01:07"; 3 725 000 ms is 1 h 2 min 5 s, giving "1:02:05"
        // with the hour unpadded; negatives show "00:00".
        assertEquals("01:07", elapsedText(67_000))
        assertEquals("1:02:05", elapsedText(3_725_000))
        assertEquals("00:00", elapsedText(-1000))
    }

    @Test fun statusDecodesFromAPartialPayload() {
        val json = Json { ignoreUnknownKeys = true }
        // ignoreUnknownKeys lets "extra" pass, and the missing fields take defaults. "verifying"
        // counts as transitional, while waiting needs resuming set to true.
        assertTrue(json.decodeFromString<Status>("""{"state":"verifying","extra":1}""").transitional)
        assertFalse(json.decodeFromString<Status>("""{"state":"paused"}""").transitional)
        assertTrue(json.decodeFromString<Status>("""{"state":"offline","resuming":true}""").waiting)
        assertFalse(json.decodeFromString<Status>("""{"state":"offline"}""").waiting)
    }

    @Test fun pluralFollowsRussianRules() {
        assertEquals("1 день", plural(1, "день", "дня", "дней"))
        assertEquals("3 дня", plural(3, "день", "дня", "дней"))
        // 11 takes the "дней" form although it ends in 1, and 112 likewise.
        assertEquals("11 дней", plural(11, "день", "дня", "дней"))
        assertEquals("112 дней", plural(112, "день", "дня", "дней"))
        // trf fills only the placeholders it is given; {all} stays in the text.
        assertEquals("осталось 3 дня из {all}", trf("осталось {n} из {all}", "n" to plural(3, "день", "дня", "дней")))
    }
}
