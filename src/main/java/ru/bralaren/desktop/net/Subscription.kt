/*
 * Downloads a subscription over HTTPS, reads the traffic quota from the subscription-userinfo
 * header and turns the body into VLESS profiles. fetch checks the scheme and sends a GET without
 * following redirects. It rejects non-2xx status, then passes the header to parseUserinfo and the
 * bytes to parseProfiles. Every failure reaches the caller as SubException.
 */
package ru.bralaren.desktop.net

import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64

import ru.bralaren.desktop.EmpireUsage
import ru.bralaren.desktop.VlessProfile

/** Подписка Empire: скачивание конфигов + заголовок subscription-userinfo → трафик. */
object Subscription {

    /** Только HTTPS. */
    fun isSecureSubscriptionUrl(url: String): Boolean =
        url.startsWith("https://", ignoreCase = true)

    class SubException(message: String) : Exception(message)

    data class Result(val profiles: List<VlessProfile>, val usage: EmpireUsage?)

    // Редиректы не выполняются.
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    fun fetch(subUrl: String): Result {
        if (!isSecureSubscriptionUrl(subUrl)) {
            throw SubException("Ссылка подписки должна начинаться с https://")
        }
        val req = try {
            HttpRequest.newBuilder(URI.create(subUrl))
                .timeout(Duration.ofSeconds(25))
                .header("User-Agent", "BralaRen/1.0 (Windows)")
                .GET().build()
        } catch (e: IllegalArgumentException) {
            throw SubException("Некорректная ссылка подписки")
        }
        val resp = try {
            client.send(req, HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: Exception) {
            throw SubException("Сервер подписки недоступен: ${e.message ?: e.javaClass.simpleName}")
        }
        if (resp.statusCode() !in 200..299) {
            throw SubException("Подписка ответила ошибкой ${resp.statusCode()}")
        }
        val usage = resp.headers().firstValue("subscription-userinfo")
            .map(::parseUserinfo).orElse(null)
        val profiles = parseProfiles(resp.body())
        // An empty list throws even when usage parsed, so callers get at least one profile or an
        // exception.
        if (profiles.isEmpty()) throw SubException("В подписке нет vless-узлов")
        return Result(profiles, usage)
    }

    /** subscription-userinfo: upload=0; download=14; total=26843545600; expire=1850000000 */
    internal fun parseUserinfo(header: String): EmpireUsage? {
        // Parts without = are dropped, and non-numeric values become 0. Duplicate keys keep the
        // last value. For example, upload=0; download=14; total=26843545600 yields expire 0.
        // Without total, the whole header gives null.
        val map = header.split(";").mapNotNull { part ->
            val kv = part.trim().split("=", limit = 2)
            if (kv.size == 2) kv[0].trim() to (kv[1].trim().toLongOrNull() ?: 0L) else null
        }.toMap()
        val total = map["total"] ?: return null
        return EmpireUsage(
            upload = map["upload"] ?: 0L,
            download = map["download"] ?: 0L,
            total = total,
            expire = map["expire"] ?: 0L,
        )
    }

    /** Тело: base64 целиком, либо по строке "vless://". id стабилен между обновлениями (sha256 link). */
    internal fun parseProfiles(body: ByteArray): List<VlessProfile> {
        val text = String(body, Charsets.UTF_8).trim()
        // If the whitespace-stripped body is not valid base64, the decode throws and the raw text
        // is used, so plain lists of links also work.
        val decoded = runCatching {
            String(Base64.getDecoder().decode(text.replace("\\s".toRegex(), "")), Charsets.UTF_8)
        }.getOrDefault(text)
        return decoded.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://") }
            .map { link ->
                val remark = link.substringAfter('#', "")
                    .let { runCatching { URLDecoder.decode(it, Charsets.UTF_8) }.getOrDefault(it) }
                    .ifBlank { "Empire" }
                // The id is the first 16 hex characters of the link's SHA-256. An unchanged link
                // keeps its id, while any edit, including the remark, gives a new one.
                VlessProfile(sha256(link).take(16), remark, link)
            }
            .toList()
    }

    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }
    }
}
