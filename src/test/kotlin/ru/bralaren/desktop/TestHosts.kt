/*
 * The hosts the jobs talk to, all on this machine: an https subscription server (JDK HttpsServer,
 * a keytool certificate the JVM trusts), a v2ray VLESS server, a closed port for a dead server and
 * an http probe target named by empire.probeUrl. stubs/xray is copied into the core folder.
 */
package ru.bralaren.desktop

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Initialized once per JVM on first access. Every test shares its servers, ports and the mutable
 * subBody and userinfo.
 */
object TestHosts {
    /**
     * The same client id goes into every generated link and into the v2ray inbound, so the live
     * server accepts the cores' connections.
     */
    private const val ID = "a3482e88-686a-4a58-8126-99c9df64b7bf"
    private val dir = File("target/hosts").apply { mkdirs() }

    /**
     * Each port is free when picked, because freePort closes its socket right away. Nothing
     * listens on deadPort afterwards.
     */
    val livePort = freePort()
    val deadPort = freePort()
    fun link(port: Int, name: String) = "vless://$ID@127.0.0.1:$port?type=tcp&security=none#$name"
    /**
     * Fixed guids "live" and "dead" let XrayCoreTest start and ping profiles without an import.
     */
    val live = VlessProfile("live", "Live", link(livePort, "Live"))
    val dead = VlessProfile("dead", "Dead", link(deadPort, "Dead"))

    /** What /sub serves next: the body and the subscription-userinfo header. */
    @Volatile var subBody = ""
    /**
     * Volatile because the tests write it while the server handler thread reads it.
     */
    @Volatile var userinfo = "upload=100; download=200; total=1000; expire=1850000000"
    val subBase: String

    init {
        // keytool from the running JDK makes a self-signed RSA key for localhost, valid for 2
        // days, matching the host in subBase.
        File(System.getProperty("java.home"), "bin/keytool").let { keytool ->
            val ks = File(dir, "tls.p12").apply { delete() }
            ProcessBuilder(keytool.path, "-genkeypair", "-keyalg", "RSA", "-alias", "sub", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.path,
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor()
            // The same keystore becomes the default trust store, so HTTPS clients in this JVM
            // accept the server's certificate. This has to happen before the default SSLContext is
            // first created.
            System.setProperty("javax.net.ssl.trustStore", ks.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "changeit".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(store, "changeit".toCharArray()) }
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val https = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
            https.httpsConfigurator = HttpsConfigurator(ssl)
            // Only /sub returns the body and the usage header. Every other path gets 404, which
            // ImportTest relies on.
            https.createContext("/") { ex ->
                val found = ex.requestURI.path == "/sub"
                val bytes = (if (found) subBody else "нет").toByteArray()
                if (found) ex.responseHeaders.add("subscription-userinfo", userinfo)
                // The length is taken from the encoded bytes, not the characters, because the
                // Cyrillic 404 body is longer in UTF-8.
                ex.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            https.start()
            subBase = "https://localhost:${https.address.port}"
        }
        val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers 204 with length -1, meaning no body, which XrayCore's 2xx check accepts.
        probe.createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        probe.start()
        System.setProperty("empire.probeUrl", "http://127.0.0.1:${probe.address.port}/generate_204")

        // Only a vless inbound on livePort with a freedom outbound, so traffic through a core to
        // livePort reaches the probe.
        val server = File(dir, "server.json")
        server.writeText("""{"inbounds":[{"listen":"127.0.0.1","port":$livePort,"protocol":"vless",
            "settings":{"clients":[{"id":"$ID"}],"decryption":"none"}}],"outbounds":[{"protocol":"freedom"}]}""")
        val v2ray = ProcessBuilder("v2ray", "-c", server.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "server.log")).start()
        // Kills v2ray when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { v2ray.destroy() })
        installCore()
        // Waits up to about 5 s for v2ray to listen. Once the port accepts, the remaining rounds
        // skip the sleep, and startup continues either way.
        repeat(50) { if (runCatching { java.net.Socket("127.0.0.1", livePort).close() }.isFailure) Thread.sleep(100) }
    }

    fun installCore() {
        EmpireStore.coreDir.mkdirs()
        // Copied as "xray" with no .exe suffix and marked executable. XrayCoreTest calls this
        // again after deleting the core.
        File("stubs/xray").copyTo(File(EmpireStore.coreDir, "xray"), overwrite = true).setExecutable(true)
    }

    fun base64(vararg links: String): String = Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())

    /**
     * Polls every 50 ms. One last check after the deadline means a condition met just at the end
     * still counts.
     */
    fun waitUntil(seconds: Int = 20, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(50) }
        return cond()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }
}
