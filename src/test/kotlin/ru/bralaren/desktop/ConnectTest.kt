package ru.bralaren.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.bralaren.desktop.engine.XrayCore

/** Runs under dbus-run-session: the Linux system proxy goes through gsettings. */
class ConnectTest {
    /**
     * The first access runs the TestHosts initializer, which starts the subscription, probe and
     * VLESS servers.
     */
    private val hosts = TestHosts

    private fun gs(vararg args: String): String {
        val p = ProcessBuilder(listOf("gsettings", *args)).start()
        // stdout is read to the end before waitFor, so gsettings cannot block on a full pipe.
        return p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
    }

    /**
     * Values come back as gsettings prints them: strings in single quotes and the port bare, for
     * example 'manual', 'localhost', 3128.
     */
    private fun proxy() = listOf(gs("get", "org.gnome.system.proxy", "mode"),
        gs("get", "org.gnome.system.proxy.http", "host"), gs("get", "org.gnome.system.proxy.http", "port"))

    /** Imports [dead, live], waits for their pings and returns the state with them. */
    private fun imported(): EmpireAppState {
        gs("set", "org.gnome.system.proxy", "mode", "manual")
        gs("set", "org.gnome.system.proxy.http", "host", "localhost")
        gs("set", "org.gnome.system.proxy.http", "port", "3128")
        // The dead profile comes first and the live one second. The tests destructure
        // state.profiles in this order.
        hosts.subBody = hosts.base64(hosts.link(hosts.deadPort, "Dead"), hosts.link(hosts.livePort, "Live"))
        val state = EmpireAppState()
        EmpireController.importSubscription(state, "${hosts.subBase}/sub")
        assertTrue(hosts.waitUntil { state.delays.size == 2 }, state.error)
        // The import toast is cleared so later waits on the toast only see new messages.
        state.toast = ""
        return state
    }

    @Test
    fun pingConnectCheckAndDisconnect() {
        val state = imported()
        val (dead, live) = state.profiles
        assertEquals(-1L, state.delays[dead.guid])
        assertTrue(state.delays.getValue(live.guid) >= 0)

        state.selectedGuid = live.guid
        EmpireController.toggle(state)
        // The toggle that connects finishes in the background, so the test waits until it is
        // running and no longer busy.
        assertTrue(hosts.waitUntil { state.running && !state.busy })
        assertEquals(ConnState.OK, state.connState)
        assertTrue(state.delayMs >= 0)
        assertEquals(listOf("'manual'", "'127.0.0.1'", "10809"), proxy())

        // checkConnection returns a Job. Joining it makes the assertion see the finished check.
        runBlocking { EmpireController.checkConnection(state).join() }
        assertEquals(ConnState.OK, state.connState)

        // Disconnecting is checked immediately with no wait, which relies on this toggle finishing
        // before it returns.
        EmpireController.toggle(state)
        assertEquals(ConnState.IDLE, state.connState)
        assertEquals(false, state.running)
        assertEquals(-1L, XrayCore.measureDelayMs())
        assertEquals(listOf("'manual'", "'localhost'", "3128"), proxy())
    }

    @Test
    fun deadServerFailsOverThenQuitSaves() {
        val state = imported()
        val (dead, live) = state.profiles
        state.selectedGuid = dead.guid
        EmpireController.toggle(state)
        // A longer limit, since failover has to fail a check on the dead server and then start the
        // core again for the live one.
        assertTrue(hosts.waitUntil(30) { state.toast.isNotEmpty() })
        assertEquals("Канал не ответил — переключился на Live", state.toast)
        assertEquals(live.guid, state.selectedGuid)
        assertTrue(state.running)
        assertEquals(ConnState.OK, state.connState)

        EmpireController.shutdown(state)
        assertEquals(false, state.running)
        assertEquals(listOf("'manual'", "'localhost'", "3128"), proxy())
        // A fresh state loaded from EmpireStore shows that shutdown saved the new selection.
        val saved = EmpireAppState().also { EmpireStore.loadInto(it) }
        assertEquals(live.guid, saved.selectedGuid)
    }
}
