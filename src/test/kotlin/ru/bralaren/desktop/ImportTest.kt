/*
 * Checks the subscription flow against the local https server in TestHosts: import saves state to
 * disk, a manual refresh replaces the list, and init loads the saved state back and refreshes it
 * without a toast. A second test feeds malformed and failing links and requires the exact error
 * while the old subUrl and the empty profile list stay untouched. The server body and header are
 * shared objects, so the test restores the header it changed.
 */
package ru.bralaren.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ImportTest {
    private val hosts = TestHosts
    /**
     * With APPDATA unset, File(null, child) resolves to the relative path BralaRen/state.json.
     */
    private val stateFile = File(System.getenv("APPDATA"), "BralaRen/state.json")

    @Test
    fun importSavesAndStartLoadsBack() {
        stateFile.delete()
        // The name arrives percent-encoded and is stored decoded as "Alpha [admin]". Removing the
        // tag happens only at display time.
        hosts.subBody = hosts.base64(hosts.link(hosts.livePort, "Alpha%20%5Badmin%5D"), hosts.link(hosts.deadPort, "Beta"))
        val state = EmpireAppState().apply { accentKey = "violet" }
        // The spaces around the link check trimming. The reload below shows the trimmed URL was
        // saved.
        EmpireController.importSubscription(state, "  ${hosts.subBase}/sub ")
        assertTrue(hosts.waitUntil { state.toast.isNotEmpty() && !state.busy }, state.error)
        assertEquals("Обновлено профилей: 2", state.toast)
        assertEquals(listOf("Alpha [admin]", "Beta"), state.profiles.map { it.name })
        // The four numbers come from the subscription-userinfo header: upload 100, download 200,
        // total 1000, expire 1850000000.
        assertEquals(EmpireUsage(100, 200, 1000, 1850000000), state.usage)
        assertEquals(state.profiles[0].guid, state.selectedGuid)
        assertTrue(stateFile.isFile)

        // Обновление сейчас: новый список с сервера, трафик без total остаётся прежним.
        hosts.subBody = "vless://x@h:1#One\nvless://y@h:2#Two\nvless://z@h:3#Three"
        // A header without total leaves the stored usage as it was.
        hosts.userinfo = "upload=1"
        state.toast = ""
        EmpireController.refreshNow(state)
        assertTrue(hosts.waitUntil { state.toast.isNotEmpty() && !state.busy }, state.error)
        assertEquals("Обновлено профилей: 3", state.toast)
        assertEquals(EmpireUsage(100, 200, 1000, 1850000000), state.usage)
        assertEquals(state.profiles[0].guid, state.selectedGuid)

        // Старт: сохранённое состояние загружается, подписка тихо обновляется.
        hosts.subBody = hosts.link(hosts.livePort, "Solo")
        val started = EmpireAppState()
        // init loads the saved URL, usage and accent, then refreshes in the background without a
        // toast.
        EmpireController.init(started)
        assertEquals("${hosts.subBase}/sub", started.subUrl)
        assertTrue(hosts.waitUntil { started.profiles.map { it.name } == listOf("Solo") })
        assertEquals(state.usage, started.usage)
        assertEquals(accentFor("violet"), started.accent)
        assertEquals("", started.toast)
        // Restores the default header for later tests, since TestHosts is shared by the whole JVM.
        hosts.userinfo = "upload=100; download=200; total=1000; expire=1850000000"
        // Waits until both states have a ping for each of their profiles (3 and 1).
        assertTrue(hosts.waitUntil { state.delays.size == 3 && started.delays.size == 1 })
    }

    @Test
    fun checkedMistakesSetTheError() {
        // Makes the last case fetch successfully but contain no vless link.
        hosts.subBody = "just text"
        val cases = listOf(
            "" to "Пустая ссылка подписки",
            "http://localhost/sub" to "Ссылка подписки должна начинаться с https://",
            "https://bad host/sub" to "Некорректная ссылка подписки",
            "https:///sub" to "Некорректная ссылка подписки",
            "${hosts.subBase}/missing" to "Подписка ответила ошибкой 404",
            "${hosts.subBase}/sub" to "В подписке нет vless-узлов",
        )
        for ((url, message) in cases) {
            // Each case uses a fresh state with a known old URL, so a failed import can be shown
            // to leave subUrl unchanged.
            val state = EmpireAppState().apply { subUrl = "https://old" }
            EmpireController.importSubscription(state, url)
            assertTrue(hosts.waitUntil { state.error.isNotEmpty() && !state.busy }, url)
            assertEquals(message, state.error)
            assertEquals("https://old", state.subUrl)
            assertTrue(state.profiles.isEmpty())
        }
    }
}
