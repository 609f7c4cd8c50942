/*
 * Two display helpers: one scales a byte count into a short unit label, and the other strips admin
 * tags, long numeric ids and stray symbols from a server name.
 */
package ru.bralaren.desktop

import java.util.Locale

/** Байты → компактная строка (1.2 GB / 2.0 TB). */
fun formatBytes(n: Long): String {
    if (n <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble()
    var i = 0
    // Divides by 1024 until the value is below 1024 or reaches TB, so 1536 gives "1.5 KB" while
    // 500 stays "500 B" with no decimal.
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    return if (i == 0) "${v.toInt()} ${units[i]}" else "%.1f %s".format(Locale.US, v, units[i])
}

/**
 * Чистит имя сервера: убирает хвостовой тег в квадратных скобках, числовые id в скобках
 * и посторонние символы. Пустой результат → "Empire".
 */
fun cleanServerName(raw: String?): String {
    if (raw.isNullOrBlank()) return "Empire"
    return raw
        .replace(Regex("""\s*\[[^\]]*]\s*$"""), "") // trailing [..] admin tag
        .replace(Regex("""\s*\(\s*(?:tg|id)?\s*\d{4,}\s*\)""", RegexOption.IGNORE_CASE), "") // (tg 12345)
        .replace(Regex("""[^\p{L}\p{N}\s()\-.·]"""), " ")
        .trim()
        .ifBlank { "Empire" }
}
