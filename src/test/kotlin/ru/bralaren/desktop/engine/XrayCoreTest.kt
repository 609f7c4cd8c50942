/*
 * Exercises XrayCore directly with the fixed live and dead profiles from TestHosts: the main
 * core's start, measure and stop, short ping cores on their own ports, the two launch failures,
 * and the JSON that buildConfig makes from vless links. The config test parses the output back
 * with kotlinx.serialization and starts no process. The missing-core test restores the stub in a
 * finally block so later tests still find it.
 */
package ru.bralaren.desktop.engine

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.bralaren.desktop.EmpireStore
import ru.bralaren.desktop.TestHosts
import ru.bralaren.desktop.VlessProfile

class XrayCoreTest {
    private val hosts = TestHosts

    @Test
    fun startMeasureStopAndPing() {
        XrayCore.start(hosts.live)
        // The try/finally stops the main core even if the assertion fails.
        try {
            assertTrue(XrayCore.measureDelayMs() >= 0)
        } finally {
            XrayCore.stop()
        }
        // After stop nothing listens on 10809, so the measurement is -1.
        assertEquals(-1L, XrayCore.measureDelayMs())
        // The ping ports 12500–12503 differ from the main 10808 and 10809 and from each other.
        assertTrue(XrayCore.pingProfile(hosts.live, 12500, 12501) >= 0)
        // The dead core still opens its http port, but its outbound to the closed deadPort fails,
        // so the result is -1.
        assertEquals(-1L, XrayCore.pingProfile(hosts.dead, 12502, 12503))
    }

    @Test
    fun malformedLinkAndMissingCoreThrow() {
        // This runs while the core file still exists, because launch checks the executable before
        // it parses the link.
        assertFailsWith<IllegalArgumentException> { XrayCore.start(VlessProfile("x", "x", "vless://127.0.0.1?type=tcp")) }
        val core = File(EmpireStore.coreDir, "xray")
        core.delete()
        try {
            assertFailsWith<IllegalStateException> { XrayCore.start(hosts.live) }
        } finally {
            hosts.installCore()
        }
    }

    @Test
    fun streamSettingsFromTheLink() {
        // Ports 1 and 2 are only written into the JSON. No process starts.
        fun outbound(link: String) = Json.parseToJsonElement(XrayCore.buildConfig(link, 1, 2))
            .jsonObject["outbounds"]!!.jsonArray[0].jsonObject
        val ws = outbound("vless://id1@example.org:443?type=ws&path=%2Fws&host=cdn.example.org" +
            "&security=tls&sni=example.org&fp=chrome&alpn=h2,http/1.1#A")["streamSettings"]!!.jsonObject
        assertEquals("ws", ws["network"]!!.jsonPrimitive.content)
        assertEquals("/ws", ws["wsSettings"]!!.jsonObject["path"]!!.jsonPrimitive.content)
        assertEquals("cdn.example.org", ws["wsSettings"]!!.jsonObject["headers"]!!.jsonObject["Host"]!!.jsonPrimitive.content)
        val tls = ws["tlsSettings"]!!.jsonObject
        assertEquals("example.org", tls["serverName"]!!.jsonPrimitive.content)
        assertEquals(listOf("h2", "http/1.1"), tls["alpn"]!!.jsonArray.map { it.jsonPrimitive.content })

        // The link has no type, so the network defaults to tcp. flow ends up in the user object,
        // not in the stream settings.
        val r = outbound("vless://id2@example.org:8443?security=reality&sni=ya.ru&fp=chrome&pbk=KEY&sid=ab12" +
            "&spx=%2F&flow=xtls-rprx-vision")
        val user = r["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject["users"]!!.jsonArray[0].jsonObject
        assertEquals("id2", user["id"]!!.jsonPrimitive.content)
        assertEquals("xtls-rprx-vision", user["flow"]!!.jsonPrimitive.content)
        val stream = r["streamSettings"]!!.jsonObject
        assertEquals("tcp", stream["network"]!!.jsonPrimitive.content)
        val reality = stream["realitySettings"]!!.jsonObject
        assertEquals(listOf("ya.ru", "chrome", "KEY", "ab12", "/"),
            listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX").map { reality[it]!!.jsonPrimitive.content })
    }
}
