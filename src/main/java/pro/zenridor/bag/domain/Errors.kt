package pro.zenridor.bag.domain

import pro.zenridor.bag.l10n.tr

/**
 * Переводит технические сообщения сервера и ядра в понятные пользователю
 * фразы. Если ни один известный признак не найден, возвращается исходный текст.
 */
fun humanError(msg: String?): String {
    if (msg == null) return tr("Что-то пошло не так")
    val l = msg.lowercase()
    // Branches are tested top to bottom and the first match wins, so a marker that contains a
    // broader one must sit above it. Matching uses the lowercased copy, but the fallback returns
    // msg unchanged.
    return when {
        // This must come before the general connectivity branch, because "временно недоступен:
        // код" also contains "временно недоступен" and would otherwise get the network message.
        l.contains("временно недоступен: код") ->
            tr("Сервис временно недоступен. Попробуйте позже.")
        l.contains("просил повторить") ->
            tr("Сервис сейчас перегружен. Повторите через минуту — BAG пока работает с сохранёнными данными.")
        l.contains("временно недоступен") || l.contains("deadline") ||
            l.contains("no such host") || l.contains("connection refused") ||
            l.contains("network is unreachable") || l.contains("сеть недоступна") ||
            l.contains("timeout") || l.contains("unreachable") ->
            tr("Не удаётся установить связь. Проверьте подключение к интернету.")
        l.contains("нужен токен") ->
            tr("Служба перезапустилась — откройте окно заново")
        l.contains("неверный или отозванный токен") ->
            tr("Вход устарел — войдите снова")
        // "rate_limited" is matched here. The looser check below catches any other text that has
        // both "rate" and "limit", for example "rate limit exceeded".
        l.contains("превышен лимит запросов") || l.contains("rate_limited") ->
            tr("Слишком много попыток подряд. Подождите минуту и попробуйте снова.")
        l.contains("аккаунт удалён") || l.contains("account_deleted") ->
            tr("Этот аккаунт удаляется. Если это были не вы — напишите в поддержку: в течение 30 дней удаление можно отменить.")
        l.contains("устройство отозвано") || l.contains("device_revoked") ->
            tr("Это устройство отвязано от подписки. Выйдите из аккаунта и войдите снова — если не поможет, напишите в поддержку.")
        // This returns exactly the deviceLimitText phrase, which lets isDeviceLimit recognise the
        // result later.
        l.contains("предел устройств") || l.contains("device_limit") ->
            deviceLimitText()
        (l.contains("rate") && l.contains("limit")) -> tr("Слишком часто. Подождите минуту и попробуйте снова")
        l.contains("illegal input") || l.contains("json") || (l.contains("unexpected") && l.contains("token")) ->
            tr("Служба ответила непонятно — обновите BAG: окно и служба разных версий")
        else -> msg
    }
}

/** Текст ошибки о пределе устройств; по нему isDeviceLimit узнаёт эту ошибку. */
fun deviceLimitText(): String =
    tr("В подписке уже максимум устройств. Отвяжите лишнее в разделе «Устройства» — и это подключится.")

/**
 * This is a substring search for the phrase deviceLimitText returns at call time. It is true for
 * humanError output in the device-limit case, and false for null.
 */
fun isDeviceLimit(text: String?): Boolean =
    text != null && text.contains(deviceLimitText())
