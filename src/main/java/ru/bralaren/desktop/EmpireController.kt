/*
 * Runs a proxy client's lifecycle on one shared coroutine scope, with all results written into the
 * shared EmpireAppState. Subscriptions are fetched on the IO dispatcher and applied to the state,
 * and then every profile is pinged to rank the servers. Connecting starts the core, saves the
 * system proxy settings and points them at the local port, then checks reachability, retrying once
 * or failing over before a 30-second poll starts. The poll counts consecutive failures, switches
 * servers after two, and refreshes the subscription every tenth tick. Disconnect cancels the poll,
 * stops the core and restores the proxy settings that connect saved.
 */
package ru.bralaren.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bralaren.desktop.engine.SystemProxy
import ru.bralaren.desktop.engine.XrayCore
import ru.bralaren.desktop.net.Subscription

/** Главный контроллер: стейт + управление ядром + опрос статуса + авто-обновление подписки. */
object EmpireController {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its sibling
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pollJob: Job? = null
    /**
     * Written by connect before the local proxy is enabled, and read by restoreProxy.
     */
    private var prevProxyEnabled = false
    private var prevProxyServer: String? = null
    /**
     * Limits automatic failover to one switch. It is reset by toggle and by a disconnect other
     * than the switch's own.
     */
    private var failoverTried = false
    /**
     * Counts consecutive failed poll measurements. It is reset on a successful measurement or on
     * disconnect.
     */
    private var failStreak = 0

    fun init(state: EmpireAppState) {
        EmpireStore.loadInto(state)
        // The silent refresh at startup runs only when a stored subscription URL was loaded.
        if (state.subUrl.isNotBlank()) {
            scope.launch { refreshUsage(state, silent = true) }
        }
    }

    fun importSubscription(state: EmpireAppState, url: String) {
        val clean = url.trim()
        if (clean.isBlank()) {
            state.error = "Пустая ссылка подписки"
            return
        }
        // Rejects a non-https link before any network request is made.
        if (!Subscription.isSecureSubscriptionUrl(clean)) {
            state.error = "Ссылка подписки должна начинаться с https://"
            return
        }
        scope.launch {
            state.busy = true
            try {
                val res = withContext(Dispatchers.IO) { Subscription.fetch(clean) }
                // subUrl is assigned only after the fetch succeeds, so a failed import keeps the
                // previous URL.
                state.subUrl = clean
                applyProfiles(state, res)
                state.toast = "Обновлено профилей: ${res.profiles.size}"
                EmpireStore.save(state)
            } catch (e: Exception) {
                state.error = e.message ?: "Не удалось загрузить подписку"
            } finally {
                state.busy = false
            }
        }
    }

    /**
     * The poll loop calls this inline. When silent is set, both the toast and the error are
     * suppressed.
     */
    suspend fun refreshUsage(state: EmpireAppState, silent: Boolean = false) {
        if (state.subUrl.isBlank()) return
        try {
            val res = withContext(Dispatchers.IO) { Subscription.fetch(state.subUrl) }
            applyProfiles(state, res)
            EmpireStore.save(state)
            if (!silent) state.toast = "Обновлено профилей: ${res.profiles.size}"
        } catch (e: Exception) {
            if (!silent) state.error = e.message ?: "Не удалось обновить подписку"
        }
    }

    fun refreshNow(state: EmpireAppState) {
        scope.launch {
            state.busy = true
            try { refreshUsage(state, silent = false) } finally { state.busy = false }
        }
    }

    private fun applyProfiles(state: EmpireAppState, res: Subscription.Result) {
        state.profiles = res.profiles
        // Keeps the current selection if its guid is still in the new list. Otherwise it picks the
        // first profile, or null when the list is empty.
        if (state.selectedGuid !in res.profiles.map { it.guid }) {
            state.selectedGuid = res.profiles.firstOrNull()?.guid
        }
        // A result without usage keeps the previously stored usage.
        if (res.usage != null) state.usage = res.usage
        pingAll(state)
    }

    /** Измеряет задержку до каждого сервера (используется при авто-смене сервера). */
    private fun pingAll(state: EmpireAppState) {
        if (state.running) return
        if (state.profiles.isEmpty()) return
        scope.launch {
            val map = mutableMapOf<String, Long>()
            state.delays = emptyMap()
            state.profiles.forEachIndexed { idx, p ->
                val ms = withContext(Dispatchers.IO) {
                    // Each profile gets its own port pair. For example, index 3 uses 12006 and
                    // 12106. Any exception is recorded as -1, and the delays map is republished
                    // after each ping so results appear one by one.
                    runCatching { XrayCore.pingProfile(p, 12000 + idx * 2, 12100 + idx * 2) }.getOrDefault(-1L)
                }
                map[p.guid] = ms
                state.delays = map.toMap()
            }
        }
    }

    fun toggle(state: EmpireAppState) {
        // Ignored while a connect or an import is in progress.
        if (state.busy) return
        if (state.running) {
            disconnect(state)
            return
        }
        val profile = state.selected
        if (profile == null) {
            state.error = "Сначала добавь подписку — кнопка ниже"
            return
        }
        // A fresh user-initiated connect allows one failover again.
        failoverTried = false
        scope.launch { connect(state, profile) }
    }

    private suspend fun connect(state: EmpireAppState, profile: VlessProfile) {
        state.busy = true
        state.connState = ConnState.CHECKING
        try {
            withContext(Dispatchers.IO) {
                XrayCore.start(profile)
                // сохраняем текущую системную прокси и включаем свою
                prevProxyEnabled = SystemProxy.isEnabled()
                prevProxyServer = SystemProxy.currentServer()
                SystemProxy.enable("127.0.0.1", XrayCore.HTTP_PORT)
            }
            state.running = true
            checkConnection(state).join()
            // авто-восстановление: если мёртв — один ретрай, потом авто-смена сервера
            if (state.connState == ConnState.FAIL) {
                // Waits 4 seconds before the second check. If the user disconnected in the
                // meantime, it returns without starting the poll.
                delay(4000)
                if (state.running) {
                    checkConnection(state).join()
                    if (state.connState == ConnState.FAIL) autoSwitch(state)
                } else return
            }
            startPolling(state)
        } catch (e: Exception) {
            // On any start failure the core is stopped, and busy is cleared by the finally block.
            runCatching { XrayCore.stop() }
            state.connState = ConnState.FAIL
            state.error = e.message ?: "Не удалось запустить ядро"
        } finally {
            state.busy = false
        }
    }

    /** Берёт следующий лучший живой сервер и переподключается. */
    private fun autoSwitch(state: EmpireAppState) {
        if (failoverTried) return
        failoverTried = true
        val current = state.selectedGuid
        val delays = state.delays
        // Example: with delays {a:-1, b:120, c:80} and a current, the candidates are b and c, and
        // c is chosen. If no other profile answered, any other profile is taken. With only one
        // profile, nothing happens.
        val alive = state.profiles.filter { it.guid != current && (delays[it.guid] ?: -1L) >= 0 }
        val next = alive.minByOrNull { delays[it.guid] ?: Long.MAX_VALUE }
            ?: state.profiles.firstOrNull { it.guid != current }
            ?: return
        scope.launch {
            disconnect(state)
            failoverTried = true
            state.selectedGuid = next.guid
            connect(state, next)
            state.toast = "Канал не ответил — переключился на ${cleanServerName(next.name)}"
        }
    }

    fun disconnect(state: EmpireAppState) {
        // The poll is cancelled first so it cannot trigger another switch during teardown.
        pollJob?.cancel(); pollJob = null
        failoverTried = false
        failStreak = 0
        runCatching { XrayCore.stop() }
        restoreProxy()
        state.running = false
        state.connState = ConnState.IDLE
        state.delayMs = -1
    }

    fun shutdown(state: EmpireAppState) {
        // State is saved whether or not a connection was active.
        if (state.running) disconnect(state)
        EmpireStore.save(state)
    }

    private fun restoreProxy() {
        // Any failure while restoring is swallowed.
        runCatching {
            if (prevProxyEnabled) {
                val prev = prevProxyServer
                if (!prev.isNullOrBlank()) {
                    val s = prev.substringBeforeLast(":")
                    val p = prev.substringAfterLast(":").toIntOrNull() ?: 8080
                    SystemProxy.enable(s, p)
                } else SystemProxy.disable()
            } else {
                SystemProxy.disable()
            }
        }
    }

    fun checkConnection(state: EmpireAppState): Job =
        scope.launch {
            state.connState = ConnState.CHECKING
            val ms = withContext(Dispatchers.IO) { XrayCore.measureDelayMs() }
            // If the user disconnected during the measurement, the result is dropped so it does
            // not overwrite IDLE.
            if (!state.running) return@launch
            if (ms >= 0) {
                state.delayMs = ms
                state.connState = ConnState.OK
            } else {
                state.delayMs = -1
                state.connState = ConnState.FAIL
            }
        }

    private fun startPolling(state: EmpireAppState) {
        pollJob?.cancel()
        pollJob = scope.launch {
            var tick = 0
            while (true) {
                delay(30_000)
                if (!state.running) break
                // Skips the measurement while a one-off check has the state set to CHECKING.
                if (state.connState != ConnState.CHECKING) {
                    val ms = withContext(Dispatchers.IO) { XrayCore.measureDelayMs() }
                    if (ms >= 0) {
                        state.delayMs = ms
                        state.connState = ConnState.OK
                        failStreak = 0
                    } else {
                        // The streak survives between ticks and resets only on success, so any two
                        // failed polls in a row trigger autoSwitch.
                        state.delayMs = -1
                        state.connState = ConnState.FAIL
                        // 2 подряд провала → авто-смена на другой сервер
                        failStreak++
                        if (failStreak >= 2) autoSwitch(state)
                    }
                }
                // Ten ticks of 30 seconds make about five minutes. The refresh runs inside this
                // coroutine, so it delays the next tick.
                tick++
                // авто-обновление подписки раз в ~5 минут (каждый 10-й тик)
                if (tick % 10 == 0) refreshUsage(state, silent = true)
            }
        }
    }
}
