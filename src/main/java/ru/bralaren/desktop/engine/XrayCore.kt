/*
 * Runs the Xray core as a child process. A profile's vless:// link becomes a v4 JSON config with a
 * socks and an http inbound on loopback and one vless outbound; the core runs from
 * EmpireStore.coreDir with its output appended to EmpireStore.logFile. The delay is one GET of the
 * probe URL through the core's http inbound, timed in milliseconds, or -1 on any failure.
 */
package ru.bralaren.desktop.engine

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.bralaren.desktop.EmpireStore
import ru.bralaren.desktop.VlessProfile

/** Ядро Xray: запуск/остановка по профилю и замер задержки через его http-порт. */
object XrayCore {

    /** Адрес проверки; системное свойство empire.probeUrl его заменяет. */
    private const val PROBE_URL = "https://www.gstatic.com/generate_204"

    /**
     * The main core always uses this socks port and HTTP_PORT. Ping cores get their own ports from
     * the caller, so they can run alongside it.
     */
    private const val SOCKS_PORT = 10808
    /** http-порт ядра, на который указывает системный прокси. */
    const val HTTP_PORT = 10809

    /**
     * Holds only the main core, and is changed only inside the synchronized start and stop. Ping
     * cores are never stored here.
     */
    private var process: Process? = null

    /** Останавливает прежнее ядро и запускает новое для профиля; возвращается, когда http-порт открыт. */
    @Synchronized
    fun start(profile: VlessProfile) {
        // The old core is stopped first so it releases 10808 and 10809 before the new one binds
        // them. If launch then throws, process is left null.
        stop()
        process = launch(profile, SOCKS_PORT, HTTP_PORT, "config.json")
    }

    @Synchronized
    fun stop() {
        process?.let(::end)
        process = null
    }

    /**
     * This is not synchronized. It measures whatever answers on HTTP_PORT, so after stop it gets
     * connection refused and returns -1.
     */
    fun measureDelayMs(): Long = measure(HTTP_PORT)

    /** Отдельное короткоживущее ядро на своих портах: замер и остановка. */
    fun pingProfile(p: VlessProfile, socksPort: Int, httpPort: Int): Long {
        // The file name includes the port, so concurrent pings on different ports do not overwrite
        // each other's config or the main config.json.
        val proc = launch(p, socksPort, httpPort, "ping_$httpPort.json")
        try {
            return measure(httpPort)
        } finally {
            // Runs on every path, so the short-lived core is always ended after its single
            // measurement.
            end(proc)
        }
    }

    private fun end(proc: Process) {
        proc.destroy()
        // Polite termination first. If the process has not exited after 3 s, it is killed forcibly
        // and waited for without a limit.
        if (!proc.waitFor(3, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor()
    }

    private fun launch(profile: VlessProfile, socksPort: Int, httpPort: Int, configName: String): Process {
        val exe = File(EmpireStore.coreDir, if (SystemProxy.isWindows) "xray.exe" else "xray")
        // A missing executable fails here, before any config file is written or any link is
        // parsed.
        if (!exe.isFile) throw IllegalStateException("Ядро не найдено: ${exe.path}")
        val file = File(EmpireStore.coreDir, configName)
        // The config is rewritten on every launch. buildConfig throws IllegalArgumentException for
        // a bad link before any process starts.
        file.writeText(buildConfig(profile.link, socksPort, httpPort))
        // Standard output and standard error are merged and appended, so the log grows across all
        // runs, including ping cores.
        val proc = ProcessBuilder(exe.path, "-c", file.path)
            .directory(EmpireStore.coreDir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(EmpireStore.logFile))
            .start()
        // Ждём, пока ядро откроет http-порт, но не дольше 5 секунд.
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 100 ms, about 50 rounds within the 5 s limit.
        while (System.currentTimeMillis() < deadline) {
            // A core that has exited (for example, from a bad config or a port already in use)
            // fails at once instead of waiting out the deadline.
            if (!proc.isAlive) throw IllegalStateException("Ядро завершилось, см. ${EmpireStore.logFile.path}")
            // A TCP connect that succeeds on the loopback port counts as ready, and the probe
            // socket is closed straight away.
            if (runCatching { Socket("127.0.0.1", httpPort).close() }.isSuccess) return proc
            Thread.sleep(100)
        }
        // On timeout, the process is ended before throwing so it does not linger.
        end(proc)
        throw IllegalStateException("Ядро не открыло порт $httpPort")
    }

    private fun measure(httpPort: Int): Long = runCatching {
        // The property is read on every call, so setting it at runtime (as TestHosts does) takes
        // effect on the next measurement.
        val url = URI(System.getProperty("empire.probeUrl") ?: PROBE_URL).toURL()
        val conn = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort))) as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // Asks for no keep-alive, so a later measurement does not reuse a pooled connection and
        // always travels a fresh path through the core.
        conn.setRequestProperty("Connection", "close")
        // Timing starts before responseCode, which performs the connect, the request and the read
        // of the status line. The result covers the whole round trip through the core, but no body
        // is read.
        val t0 = System.nanoTime()
        val code = conn.responseCode
        conn.disconnect()
        // Only 2xx counts as success. A 204 from the probe yields the elapsed milliseconds, while
        // a 3xx or 404 gives -1, the same as any exception caught by runCatching.
        if (code in 200..299) (System.nanoTime() - t0) / 1_000_000 else -1L
    }.getOrDefault(-1L)

    /** vless://ID@HOST:PORT?QUERY#NAME → конфиг ядра (формат v4). */
    internal fun buildConfig(link: String, socksPort: Int, httpPort: Int): String {
        // The #NAME part is dropped before parsing. An unparsable link gives a null URI, which
        // fails the check below.
        val uri = runCatching { URI(link.substringBefore('#')) }.getOrNull()
        val id = uri?.userInfo
        // URI.host returns IPv6 literals in brackets, such as "[::1]", so the brackets are removed
        // for the config address.
        val host = uri?.host?.trim('[', ']')
        val port = uri?.port ?: -1
        if (id.isNullOrBlank() || host.isNullOrBlank() || port <= 0) {
            throw IllegalArgumentException("Неверная ссылка vless: нужны id, адрес и порт")
        }
        // Parts without '=' are dropped. Keys stay raw and values are percent-decoded (URLDecoder
        // also turns '+' into a space). For a repeated key, the last one wins, so "path=%2Fws"
        // becomes "/ws".
        val q = (uri.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val network = q["type"] ?: "tcp"
        val security = q["security"] ?: "none"
        val stream = buildJsonObject {
            put("network", network)
            put("security", security)
            // Only ws and grpc get a settings block. Any other network value is written as is,
            // with no settings.
            when (network) {
                "ws" -> putJsonObject("wsSettings") {
                    put("path", q["path"] ?: "/")
                    q["host"]?.let { h -> putJsonObject("headers") { put("Host", h) } }
                }
                "grpc" -> putJsonObject("grpcSettings") { put("serviceName", q["serviceName"] ?: "") }
            }
            // Only tls and reality produce a settings object. Any other security value is passed
            // through alone.
            when (security) {
                "tls" -> putJsonObject("tlsSettings") {
                    q["sni"]?.let { put("serverName", it) }
                    q["fp"]?.let { put("fingerprint", it) }
                    // A comma list becomes a JSON array, so "h2,http/1.1" becomes ["h2",
                    // "http/1.1"].
                    q["alpn"]?.let { a -> putJsonArray("alpn") { a.split(",").forEach { add(JsonPrimitive(it)) } } }
                }
                "reality" -> putJsonObject("realitySettings") {
                    q["sni"]?.let { put("serverName", it) }
                    q["fp"]?.let { put("fingerprint", it) }
                    q["pbk"]?.let { put("publicKey", it) }
                    q["sid"]?.let { put("shortId", it) }
                    q["spx"]?.let { put("spiderX", it) }
                }
            }
        }
        val user = buildJsonObject {
            put("id", id)
            put("encryption", "none")
            // flow is only written when the link has one, such as "xtls-rprx-vision" for reality.
            q["flow"]?.let { put("flow", it) }
        }
        // The config has no routing section, so traffic from both inbounds goes to the single
        // outbound tagged "proxy".
        return buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("inbounds") {
                add(inbound("socks", socksPort))
                add(inbound("http", httpPort))
            }
            putJsonArray("outbounds") {
                add(buildJsonObject {
                    put("tag", "proxy")
                    put("protocol", "vless")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            add(buildJsonObject {
                                put("address", host)
                                put("port", port)
                                putJsonArray("users") { add(user) }
                            })
                        }
                    }
                    put("streamSettings", stream)
                })
            }
        }.toString()
    }

    /**
     * The tag equals the protocol name, and the inbound listens only on loopback.
     */
    private fun inbound(protocol: String, port: Int): JsonObject = buildJsonObject {
        put("tag", protocol)
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", protocol)
    }
}
